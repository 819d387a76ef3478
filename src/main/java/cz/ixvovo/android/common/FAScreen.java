/*
 * Lists the app's screens, each with a human-readable Czech name that toString returns instead of
 * the constant name.
 */
package cz.ixvovo.android.common;

public enum FAScreen {
	Launcher("Spouštěcí aktivita"),
	Dashboard("Dashboard"),
	VyberJednotky("Výběr jednotky"),
	Mapa("Mapa - poloha"),
	VypisTras("Výpis tras"),
	DetailTrasy("Detail trasy"),
	ZobrazeniTrasyNadMapou("Mapa - trasa"),
	ZobrazeniNejblizsiJednotky("Mapa - nejbližší jednotka"),
	ZobrazeniViceVozidel("Mapa - více vozidel"),
	ZobrazeniGrafuKTrase("Zobrazení grafu k trase"),
	VypisVydaju("Výpis výdajů"),
	DetailVydaje("Detail výdaje"),
	DopravaMapa("Doprava - mapa"),
	DopravaUseky("Doprava - úseky"),
	DopravaOblibene("Doprava - oblíbené"),
	DopravaPridaniDoOblibenych("Doprava - přidání do oblíbených"),
	VypisHlaseni("Výpis hlášení"),
	ZapomenuteHeslo("Zapomenuté heslo"),
	ZmenaHesla("Změna hesla"),
	Prihlaseni("Přihlašování"),
	UpravaUdaju("Úprava údajů"),
	Chat("Chat"),
	PrihlaseniKVozidlu("Přihlášení k vozidlu"),
	PorizeniFotografie("Pořízení fotografie k vozidlu"),
	Nastaveni("Nastavení"),
	ZmenaHeslaNastaveni("Nastavení - změna hesla"),
	NacteniQRKodu("Přihlášení k vozidlu - načtení QR kódu"),
	NavigovatKVozidlu("Navigovat k vozidlu"),
	AlertyVypis("Alerty - seznam alertů"),
	AlertyOblastVypis("Alerty - seznam sledovaných oblastí"),
	AlertyOblastDetail("Alerty - detail sledované oblasti"),
	AlertyRychlost("Alerty - detail rychlostního limitu"),
	AlertySOS("Alerty - detail SOS");

	/**
	 * Display name set by the constructor. It may contain spaces and diacritics, so it cannot be
	 * turned back into a constant with valueOf.
	 */
	String stringValue;

	FAScreen(String s){
		this.stringValue = s;
	}

	@Override
	public String toString(){
		return this.stringValue;
	}
}
