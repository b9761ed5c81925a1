package ru.bratador.wbfbs

/** Thrown when the seller's license does not permit the action; the UI opens its license dialog. */
class LicenseAccessException(val seller: WbSeller) :
    Exception("Доступ для кабинета «${seller.name}» закончился.")
