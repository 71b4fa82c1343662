package storage;

import app.backup.DiagnosticDao;

/**
 * The store of the packages' business data (table diag_biz_data in the shared app database).
 */
public final class DiagBizRepo {
    public static final DiagnosticDao service = new DiagnosticDao(0);
}
