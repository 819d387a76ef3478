package cz.ixvovo.android.model;

import java.io.Serializable;

import cz.ixvovo.android.provider.SeznamMeta;

/**
 * Položka číselníku (řidič, měna, palivo, servisní úkon, účel trasy).
 */
public class Seznam implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ID položky na serveru
	 */
	public String ID;

	/**
	 * Zobrazovaný text
	 */
	public String Hodnota;

	/**
	 * Typ číselníku
	 */
	public SeznamMeta.TypSeznamu typ;
}
