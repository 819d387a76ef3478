package cz.ixvovo.android.common;

/**
 * Volano pred prepnutim zalozky (FragmentTabHostBefore), dokud je aktualni jeste puvodni zalozka.
 */
public interface OnBeforeTabChangedListener {

	void beforeTabChanged(int newTabIndex);

	void beforeTabChanged(String newTabId);
}
