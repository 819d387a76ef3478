package cz.ixvovo.android.model;

import cz.ixvovo.android.R;

public enum PrihlaseniVysledek {
	/** OK */
	OK(0),
	/** Chybné heslo nebo uživatelské jméno */
	UdajeNesouhlasi(1),
	/** Uživatel není aktivní */
	UzivatelNeaktivni(2),
	/** Chybné heslo */
	SpatneHeslo(3),
	/** Uživatel nepatří do skupiny uživatelů, které mohou přistupovat na touchscreen */
	OmezeniSkupinyFirem(4),
	/** Uživatel neexistuje*/
	UzivatelNeexistuje(5),
	/** Firmě vypršelo předplacené období, nelze se přihlásit */
	FirmaBlokovana(10),
	/** Uživatel vypršelo předplacené období nebo je blokován, nelze se přihlásit */
	UzivatelBlokovan(11),
	/** Uživateli nebyl přiřazen žádný tarif */
	ZadnyTarif(20),
	/** Uživateli nebyl přiřazen žádný stát */
	ZadnyStat(21),
	/** Uživateli nebyla přiřazena žádná měna */
	ZadnaMena(22),
	/** Uživateli nebyl přiřazen žádný jazyk */
	ZadnyJazyk(23),
	/** Uživateli nebylo přiřazeno žádné vozidlo */
	ZadneVozidlo(24),
	/** Uživateli nebylo přiřazeno žádné rozšíření v tarifu */
	ZadnyTarifRozsireni(25),
	/** SMS byla zaslána příliš brzo od předcozí */
	SMSPrilisBrzo(26),
	/** Neplatný kód poslaný zpět SMS */
	SMSNeplatnyKod(27),
	/** Uživateli není povoleno přihlášení k dané instanci SW */
	PlazNepovolen(28),
	/** Muze se stat, ze jsme vubec nestihli rozpoznat, zda se podarilo prihlaseni - chybi session, nebo nevrati kod chyby */
	AplikaceNedostupna(98),
	/** Chyba komunikace, nepodarileho se zjistit, co vrati server */
	KomunikacniChyba(99);
	private final int mValue;

	PrihlaseniVysledek(int value) {
		this.mValue = value;
	}

	/**
	 * Private, and used only by get.
	 */
	private int getValue() {
		return mValue;
	}

	/**
	 * Codes not listed, such as 7 or 50, map to KomunikacniChyba, so this never returns null.
	 */
	public static PrihlaseniVysledek get(int code) {
		PrihlaseniVysledek temp = PrihlaseniVysledek.KomunikacniChyba;
		for (PrihlaseniVysledek code_temp : PrihlaseniVysledek.values()) {
			if (code_temp.getValue() == code)
				temp = code_temp;
		}
		return temp;
	}

	/**
	 * A null stav throws NullPointerException. Otherwise the code goes back through get, which
	 * returns the same constant because the codes are unique.
	 */
	public static int getTranslation(PrihlaseniVysledek stav) {
		return getTranslation(stav.mValue);
	}

	/**
	 * Returns translation id for message based on response status
	 *
	 * @param stav Response status
	 * @return id for message with status meaning
	 */
	public static int getTranslation(int stav) {
		// get never returns null, so this switch cannot throw. Every constant has a case, so -1 is
		// reached only by a constant added without one.
		switch (PrihlaseniVysledek.get(stav)) {
			case OK:
				return R.string.ok;
			// Both wrong-credential codes share badPassword. Most other failures fall back to the
			// generic loginError.
			case UdajeNesouhlasi:
				return R.string.badPassword;
			case UzivatelNeaktivni:
				return R.string.loginError;
			case SpatneHeslo:
				return R.string.badPassword;
			case OmezeniSkupinyFirem:
				return R.string.loginError;
			case UzivatelNeexistuje:
				return R.string.unexisting_user;
			case FirmaBlokovana:
				return R.string.loginFirmBlocked;
			case UzivatelBlokovan:
				return R.string.loginUserBlocked;
			case ZadnyTarif:
				return R.string.loginUserNoTarif;
			case ZadnyStat:
				return R.string.loginError;
			case ZadnaMena:
				return R.string.loginError;
			case ZadnyJazyk:
				return R.string.loginError;
			case ZadneVozidlo:
				return R.string.vehicleNotAvailable;
			case ZadnyTarifRozsireni:
				return R.string.error_missing_permissions;
			case SMSPrilisBrzo:
				return R.string.loginError;
			case SMSNeplatnyKod:
				return R.string.loginError;
			case PlazNepovolen:
				return R.string.loginError;
			case AplikaceNedostupna:
				return R.string.loginError;
			case KomunikacniChyba:
				return R.string.loginError;
			default:
				break;
		}
		return -1;
	}
}
