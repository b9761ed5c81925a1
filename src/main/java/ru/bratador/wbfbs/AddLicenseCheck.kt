/*
 * Fetches the token's seller, then checks its license, capturing license failures in the Result.
 */
package ru.bratador.wbfbs

internal suspend fun AppStore.addLicenseCheck(secret: String): Pair<WbSeller, Result<LicenseState>> {
    val fetchedSeller = WbApi(secret).seller()
    return fetchedSeller to runCatching { licenseClient.check(fetchedSeller.id, fetchedSeller.inn) }
}
