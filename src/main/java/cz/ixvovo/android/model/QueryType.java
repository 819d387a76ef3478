/*
 * Query kinds with numeric codes; getType maps 0 and 1 back and any other code to null.
 */
package cz.ixvovo.android.model;

public enum QueryType {
	Aktualizace(0),
	Zapis(1);

	public int num;

	QueryType(int num) {
		this.num = num;
	}

	public static QueryType getType(int typ) {
		switch (typ) {
			case 0 : return Aktualizace;
			case 1 : return Zapis;
			default: return null;
		}
	}
}
