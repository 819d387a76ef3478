package cz.ixvovo.android.model;

import java.io.Serializable;

/**
 * Rozpracované změny trasy v detailu, než se odešlou.
 */
public class EditTrasa implements Serializable {

	private static final long serialVersionUID = 1L;

	public String ridic;

	public String ridicId;

	public String ucel;

	public String zakazky;

	public String poznamka;

	public boolean soukroma;
}
