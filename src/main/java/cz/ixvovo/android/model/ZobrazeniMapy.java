package cz.ixvovo.android.model;

/**
 * Režim mapy. ActivityCarSelect vrací ordinal() jako result code a 0 je RESULT_CANCELED, proto
 * Poloha ani ViceVozidel nesmí být první.
 */
public enum ZobrazeniMapy {
	Trasa, Poloha, ViceVozidel, NejblizsiJednotka
}
