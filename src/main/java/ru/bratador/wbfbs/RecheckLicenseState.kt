/*
 * Rechecks a seller's license by passing its id and inn.
 */
package ru.bratador.wbfbs

internal suspend fun AppStore.recheckLicenseState(seller: WbSeller): LicenseState {
    return licenseClient.check(seller.id, seller.inn)
}
