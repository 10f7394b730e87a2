package com.ec.stub.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Part of the database stand-in: the transport PL/SQL package procedures that the code calls, over
 * the stand-in tables (see stub-schema.sql for the aliases).
 */
public class TransportPackages {

    /** ue_validate_analysis.validate: raises unless the analysis's component values add up to 100. */
    public static void validateAnalysis(Connection conn, int analysisNo) throws SQLException {
        BigDecimal total = Lookup.number(conn, "select sum(component_pct) from cargo_analysis_component "
                + "where analysis_no = ?", analysisNo);
        if (total.compareTo(BigDecimal.valueOf(100)) != 0) {
            throw new SQLException("ORA-20500: The components of analysis " + analysisNo + " add up to "
                    + total.stripTrailingZeros().toPlainString() + ", not 100");
        }
    }
}
