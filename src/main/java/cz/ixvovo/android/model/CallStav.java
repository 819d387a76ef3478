package cz.ixvovo.android.model;

public class CallStav extends CallRoot {

	/**
	 * Stav tachometru nebo motohodin
	 */
	public double Stav;
}
