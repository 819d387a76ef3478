package cz.ixvovo.android.model;

/**
 * Declaration order does not follow the codes (DetekceNehody is 5 but comes after 103), so map
 * codes through value, not ordinal().
 */
public enum AlertType {

	/**
	 * Sledování oblasti
	 */
	SledovaniOblasti(1),

	/**
	 * Nastartování vozidla
	 */
	NastartovaniVozidla(3),

	/**
	 * Překročení rychlosti
	 */
	PrekroceniRychlosti(6),

	/**
	 * Závady na OBD
	 */
	ZavadyOBD(19),

	/**
	 * Detekce odpojení
	 */
	DetekceOdpojeni(100),

	/**
	 * Nízký stav baterie
	 */
	NizkyStavBaterie(101),

	/**
	 * Otřes vozidla
	 */
	OtresVozidla(102),

	/**
	 * Událost tlačítkem SOS
	 */
	SOSTlacitko(103),

	/**
	 * Detekce nehody
	 */
	DetekceNehody(5),

	/**
	 * Aktivita jednotky
	 */
	AktivitaJednotky(26);

	public int value;

	AlertType(int value) {
		this.value = value;
	}
}
