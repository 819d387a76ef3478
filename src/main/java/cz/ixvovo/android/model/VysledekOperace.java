package cz.ixvovo.android.model;

import cz.ixvovo.android.R;

/**
 * Result codes returned by the server. The numbers are wire values and must keep their meaning.
 * Gaps such as 9 or 12 to 19 have no constant.
 */
public enum VysledekOperace {
    Ok(0),                                        // Uspesne provedena operace
    Neprihlasen(1),                               // Nutno se nejprve prihlasit
    DBChyba(2),                                   // Chyba v databazi
    KomunikacniChyba(3),                          // Chyba v komunikacni casti
    NepovolenaUzivatelskaRole(4),                 // Uzivatel nema pristupove pravo k dane metode v CX
    NedostatecnaAclPrava(5),                      // Uzivatel o vyslanou metodu nema opravneni v ACL
    NedostatecnaTarifniOpravneni(6),              // Chybne nebo nalezene tarifni opravneni brani provedeni operace
    NevalidniHeslo(7),                            // Nevalidni heslo (zkusebni verze)
    HesloChyba(8),                                // Nepovedlo se aktualizovat heslo
    NepristupneVozidlo(10),                       // Neexistujici ID vozidla nebo vycerpan limit vozidel
    UzamceneVozidlo(11),                          // Vozidlo je zamcene
    NepristupnaTrasa(20),                         // Je zasilana trasa, ktera odpovida neexistujicimu ID trasy
    NeukoncenaTrasa(21),
    NeexistujiciTrasa(22),                        // Neexistuje trasa
    NeexistujiciRidic(23),                        // Neexistuje ridic
    DuplicitaZakazky(24),                         // Zakazka neexistuje nebo je duplicitni
    PrekrocenLimitZarovnani(25),                  // Prekrocen limit zarovnani polah, nutno se vratit na zacatek
    ChybaZarovnani(26),                           // Doslo k chybe pri zarovnani polah
    NepristupnyModulAlerty(30),                   // Nutno koupit modul Alerty pro praci s alerty
    NeexistujiciAlertZamceniVozidla(31),          // Neexistujici alert zamceni vozidla
    NedostatecnyKredit(32),                       // Nedostatecny kredit
    NepristupnyModulExterniZarizeni(33),          // Modul externich zarizeni neni povolen
    NedostupnaGRPSData(34),                       // GPRS data pro externi zarizeni nejsou dostupna
    NedostupnaSMSData(35),                        // SMS data pro externi zarizeni nejsou dostupna
    NepristupnaMena(40),                          // Chybna mena
    NeplatnaDPHSazba(41),                         // Chybna DPH sazba
    NeplatnyFormatDatumu(42),                     // Neplatny formát data
    NeplatnyTyp(43),                              // Neplatný typ
    NeplatnyEmail(44),                            // Neplatný email
    VozidloBezJednotky(50),                       // Jednotka neni nastavena u vozidla
    NeplatnaHodnotaParametru(60),
    NepristupnyAlert(61),
    AlertNebyloMozneVytvorit(62),
    AlertNelzeVytvorit(63),
    NeznamaChyba(255);

    private final int mValue;

    VysledekOperace(int value) {
        mValue = value;
    }

    private int getValue() {
        return mValue;
    }

    /**
     * Linear search over all constants. Codes are unique, so at most one matches. Any code without
     * a constant, gaps included, yields NeznamaChyba.
     */
    public static VysledekOperace get(int value) {
        VysledekOperace vysledek = VysledekOperace.NeznamaChyba;
        for (VysledekOperace tmp : VysledekOperace.values()) {
            if (tmp.getValue() == value) {
                vysledek = tmp;
            }
        }
        return vysledek;
    }

    /**
     * Only four results have their own message. Every other value, Ok included, gets error_other.
     */
    public static int getStringId(VysledekOperace vysledek) {
        switch (vysledek) {
            case DBChyba:
                return R.string.error_db;
            case KomunikacniChyba:
                return R.string.error_connection;
            case NepristupnyModulAlerty:
                return R.string.alertsCantBeSet;
            case NepristupneVozidlo:
                return R.string.vehicleNotAvailable;
            default:
                return R.string.error_other;
        }
    }
}
