package cz.ixvovo.android.model;

import com.google.gson.annotations.SerializedName;

public class StylJizdy {
	/**
	 * Čas události
	 */
	public String Cas;

	/**
	 * Poloha události - délka přístroje (WGS)
	 */
	public Double DelkaWGS;

	/**
	 * Poloha události - šířka přístroje (WGS)
	 */
	public Double SirkaWGS;

	/**
	 * Označení (název) místa, polohy
	 */
	public String NazevMista;

	/**
	 * Maximální naměřená hodnota
	 */
	public Integer HodnotaMax;

	/**
	 * Směr akcelerace
	 */
	public AkceleraceSmerTyp Smer;

	/**
	 * Úhel natočení polohy
	 */
	public Integer Uhel;

	/**
	 * Trvání události
	 */
	public Long Trvani;

	/**
	 * Začátek / konec akceleračního jevu
	 */
	public Boolean Pocatek;

	/**
	 * Forward acceleration is a harsh start and backward is harsh braking. A null direction or
	 * Neznamy gives Neznamy.
	 */
	public DrivingStyleType getDrivingStyleType() {
		if (Smer == null)
			return DrivingStyleType.Neznamy;
		switch (Smer) {
			case Dopredu:
				return DrivingStyleType.AgresivniRozjezd;
			case Dozadu:
				return DrivingStyleType.AgresivniBrzdeni;
			case Vlevo:
				return DrivingStyleType.AgresivniZatoceniVlevo;
			case Vpravo:
				return DrivingStyleType.AgresivniZatoceniVpravo;
			default:
				return DrivingStyleType.Neznamy;
		}
	}

	/**
	 * Gson maps these from the numeric strings in SerializedName. getFromInt must use the same
	 * codes: 0 to 3 are listed there, and 255 reaches Neznamy through default.
	 */
	public enum AkceleraceSmerTyp {
		/** Směr akcelerace - do přední části vozu */
		@SerializedName("0")
		Dopredu,
		/** Směr akcelerace - do zadní části vozu */
		@SerializedName("1")
		Dozadu,
		/** Směr akcelerace - do levé části vozu */
		@SerializedName("2")
		Vlevo,
		/** Směr akcelerace - do pravé části vozu */
		@SerializedName("3")
		Vpravo,
		/** Neznámý typ akcelerace (všesměrová) */
		@SerializedName("255")
		Neznamy;

		/**
		 * null and any code outside 0..3 return Neznamy.
		 */
		public static AkceleraceSmerTyp getFromInt(Integer hodnota) {
			if (hodnota == null)
				return Neznamy;
			switch (hodnota) {
				case 0:
					return Dopredu;
				case 1:
					return Dozadu;
				case 2:
					return Vlevo;
				case 3:
					return Vpravo;
				default:
					return Neznamy;
			}
		}
	}
}
