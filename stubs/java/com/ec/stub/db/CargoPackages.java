package com.ec.stub.db;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Part of the database stand-in: the cargo planning PL/SQL package functions and procedures that
 * the code calls, over the stand-in tables (see stub-schema.sql for the aliases).
 */
public class CargoPackages {

    /** ecbp_storage_lift_nomination.getNomUnit: the storage's nominated unit. */
    public static String getNomUnit(Connection conn, String objectId) throws SQLException {
        return Lookup.string(conn, "select nom_unit from product_meas_setup where object_id = ?", objectId);
    }

    /** ecbp_storage_lift_nomination.getNomUnit: the storage's extra nominated unit 1 or 2. */
    public static String getNomUnit(Connection conn, String objectId, String xtraUnit) throws SQLException {
        if ("1".equals(xtraUnit)) {
            return Lookup.string(conn, "select nom_unit_1 from product_meas_setup where object_id = ?", objectId);
        }
        if ("2".equals(xtraUnit)) {
            return Lookup.string(conn, "select nom_unit_2 from product_meas_setup where object_id = ?", objectId);
        }
        return null;
    }

    /** ue_Stor_Fcst_Lift_Nom.getVerificationText: the text shown for a changed attribute. */
    public static String getVerificationText(Connection conn, String attributeName) throws SQLException {
        return Lookup.string(conn, "select code_text from prosty_codes where code = ? and code_type = "
                + "'FCST_VERIFICATION_TEXT'", attributeName);
    }

    /**
     * EcBp_Cargo_Transport.moveCargo: moves the nominated dates of the cargo's parcels in the
     * forecast by the offset in days.
     */
    public static void moveCargo(Connection conn, String cargoNo, String offsetDays, String forecastId)
            throws SQLException {
        if (cargoNo == null || offsetDays == null) {
            throw new SQLException("ORA-20000: Cargo number and offset are mandatory");
        }
        if (Lookup.update(conn, "update stor_fcst_lift_nom set nom_firm_date = dateadd(day, ?, nom_firm_date) "
                + "where cargo_no = ? and forecast_id = ?", Integer.parseInt(offsetDays), cargoNo, forecastId) == 0) {
            throw new SQLException("ORA-20001: Cargo " + cargoNo + " has no parcels in forecast " + forecastId);
        }
    }

    /**
     * ue_cargo_action.execute: records the action against the cargo; raises when the cargo is
     * unknown.
     */
    public static void execute(Connection conn, String itemId, String cargoNo, String parcelNo, String parameter)
            throws SQLException {
        if (Lookup.string(conn, "select cargo_no from cargo_transport where cargo_no = ?", cargoNo) == null) {
            throw new SQLException("ORA-20002: Unknown cargo " + cargoNo);
        }
        Lookup.update(conn, "insert into cargo_action_log (cargo_no, item_id, parcel_no, parameter) values (?, ?, ?, ?)",
                cargoNo, itemId, parcelNo, parameter);
    }
}
