package cz.ixvovo.android.model;

/**
 * Typ akce pro Utils.logMapShow (zatím nikdo nevolá).
 */
public enum AkceTyp {
}
