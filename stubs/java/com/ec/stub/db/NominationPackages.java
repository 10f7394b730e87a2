package com.ec.stub.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Part of the database stand-in: the nomination, allocation and cargo status PL/SQL package
 * functions and procedures that the code calls, over the stand-in tables (see stub-schema.sql for
 * the aliases).
 */
public class NominationPackages {

    /** ue_Nomination.GETCLASSUNIQUEKEY: the class's key attribute names in key order, as a cursor. */
    public static ResultSet getClassUniqueKey(Connection conn, String className, String cursor) throws SQLException {
        PreparedStatement pstmt = conn.prepareStatement("select attribute_name from class_attribute "
                + "where class_name = ? and is_key = 'Y' order by sort_order");
        pstmt.setString(1, className);
        return pstmt.executeQuery();
    }

    /** ue_nomination.getMatrixReceipt: the day's nominated receipts of the object. */
    public static BigDecimal getMatrixReceipt(Connection conn, String objectId, Timestamp daytime, String qtyColumn,
            String nomCycle) throws SQLException {
        return sumNominated(conn, objectId, daytime, qtyColumn, nomCycle, "RECEIPT");
    }

    /** ue_nomination.getMatrixDelivery: the day's nominated deliveries of the object. */
    public static BigDecimal getMatrixDelivery(Connection conn, String objectId, Timestamp daytime, String qtyColumn,
            String nomCycle) throws SQLException {
        return sumNominated(conn, objectId, daytime, qtyColumn, nomCycle, "DELIVERY");
    }

    /** ue_nomination.getMatrixInventory: the day's receipts less its deliveries. */
    public static BigDecimal getMatrixInventory(Connection conn, String objectId, Timestamp daytime, String qtyColumn,
            String nomCycle) throws SQLException {
        return getMatrixReceipt(conn, objectId, daytime, qtyColumn, nomCycle)
                .subtract(getMatrixDelivery(conn, objectId, daytime, qtyColumn, nomCycle));
    }

    private static BigDecimal sumNominated(Connection conn, String objectId, Timestamp daytime, String qtyColumn,
            String nomCycle, String direction) throws SQLException {
        if (Lookup.string(conn, "select column_name from information_schema.columns where table_name = 'NOMINATION' "
                + "and column_name = upper(?) and column_name like '%QTY'", qtyColumn) == null) {
            throw new SQLException("ORA-20200: " + qtyColumn + " is not a nominated quantity");
        }
        return Lookup.number(conn, "select sum(" + qtyColumn + ") from nomination where contract_id = ? and daytime = ? "
                + "and direction = ? and (? is null or nom_cycle_code = ?)", objectId, daytime, direction, nomCycle, nomCycle);
    }

    /**
     * EcBp_Calc_Disp.ValidateCalcRun: raises unless the period lies within a validity of the
     * calculation network's job (and cycle, when the job has one).
     */
    public static void validateCalcRun(Connection conn, String calcCollectionId, Timestamp fromDate, Timestamp toDate,
            String jobNo, String nomCycle, String jobId) throws SQLException {
        if (fromDate == null || toDate == null || fromDate.after(toDate)) {
            throw new SQLException("ORA-20300: The period " + fromDate + " to " + toDate + " is not a valid period");
        }
        if (Lookup.string(conn, "select job_no from calc_disp_job where calc_collection_id = ? and job_no = ? "
                + "and daytime <= ? and (end_date is null or end_date > ?) and (nom_cycle_code is null or nom_cycle_code = ?)",
                calcCollectionId, jobNo, fromDate, toDate, nomCycle) == null) {
            throw new SQLException("ORA-20301: Job " + jobNo + " of calculation network " + calcCollectionId
                    + " cannot run for the period " + fromDate + " to " + toDate);
        }
    }

    /**
     * EcDp_Contract_Capacity.aggregateRequestQty: writes the sum of the day's capacity requests
     * into their aggregate row.
     */
    public static void aggregateRequestQty(Connection conn, String contractId, Timestamp daytime, String locationId,
            String capacityType) throws SQLException {
        BigDecimal total = Lookup.number(conn, "select sum(request_qty) from cntr_cap_request where object_id = ? "
                + "and daytime = ? and oper_location_id = ? and cntr_cap_type = ?", contractId, daytime, locationId, capacityType);
        Lookup.update(conn, "merge into cntr_cap_request_aggr (object_id, daytime, oper_location_id, cntr_cap_type, "
                + "aggregated_qty) key (object_id, daytime, oper_location_id, cntr_cap_type) values (?, ?, ?, ?, ?)",
                contractId, daytime, locationId, capacityType, total);
    }

    /** ec_cargo_transport.cargo_status: the cargo's status. */
    public static String cargoStatus(Connection conn, String cargoNo) throws SQLException {
        return Lookup.string(conn, "select cargo_status from cargo_transport where cargo_no = ?", cargoNo);
    }

    /** EcBp_Cargo_Status.getEcCargoStatus: the status code a cargo status maps to. */
    public static String getEcCargoStatus(Connection conn, String cargoStatus) throws SQLException {
        return Lookup.string(conn, "select ec_cargo_status from cargo_status_mapping where cargo_status = ?", cargoStatus);
    }

    /** ue_nompnt_share.validateShare: raises unless the point's shares valid at the day add up to 100. */
    public static void validateNompntShare(Connection conn, String nompntId, Timestamp daytime) throws SQLException {
        BigDecimal total = Lookup.number(conn, "select sum(share_pct) from nompnt_share where object_id = ? "
                + "and daytime <= ? and (end_date is null or end_date > ?)", nompntId, daytime, daytime);
        if (total.compareTo(BigDecimal.valueOf(100)) != 0) {
            throw new SQLException("ORA-20400: The shares of nomination point " + nompntId + " add up to "
                    + total.stripTrailingZeros().toPlainString() + ", not 100");
        }
    }

    /** ue_nomination_cycle.getCurrentNomCycle: the cycle valid at the time. */
    public static String getCurrentNomCycle(Connection conn, Timestamp daytime) throws SQLException {
        return Lookup.string(conn, "select code from nomination_cycle where daytime <= ? and (end_date is null "
                + "or end_date > ?) order by daytime desc", daytime, daytime);
    }

    /** ec_nomination_cycle.name: the cycle's name. */
    public static String nomCycleName(Connection conn, String code) throws SQLException {
        return Lookup.string(conn, "select name from nomination_cycle where code = ?", code);
    }
}
