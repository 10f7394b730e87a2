package com.ec.stub.db;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Part of the database stand-in: the lookup and contract PL/SQL package functions and procedures
 * that the code calls, over the stand-in tables (see stub-schema.sql for the aliases).
 */
public class ContractPackages {

    /** ec_prosty_codes.code_text: the text of a code of a code type. */
    public static String codeText(Connection conn, String code, String codeType) throws SQLException {
        return Lookup.string(conn, "select code_text from prosty_codes where code = ? and code_type = ?", code, codeType);
    }

    /** ecdp_unit.GetUnitLabel: the label of a unit. */
    public static String getUnitLabel(Connection conn, String unit) throws SQLException {
        return Lookup.string(conn, "select label from ctrl_unit where unit = ?", unit);
    }

    /** ecdp_objects.GetObjName: the object's name in the version valid at the day. */
    public static String getObjName(Connection conn, String objectId, Timestamp daytime) throws SQLException {
        return Lookup.string(conn, "select name from objects where object_id = ? and daytime <= ? and "
                + "(end_date is null or end_date > ?) order by daytime desc", objectId, daytime, daytime);
    }

    /** ecdp_objects.GetObjCode: the object's code. */
    public static String getObjCode(Connection conn, String objectId) throws SQLException {
        return Lookup.string(conn, "select code from objects where object_id = ? order by daytime desc", objectId);
    }

    /** ec_contract.template_code: the contract's template. */
    public static String templateCode(Connection conn, String objectId) throws SQLException {
        return Lookup.string(conn, "select template_code from contract where object_id = ?", objectId);
    }

    /** ue_contract_attribute.assignSortOrder: the attribute's sort order in the contract's template. */
    public static BigDecimal assignSortOrder(Connection conn, String objectId, String attributeName) throws SQLException {
        return Lookup.number(conn, "select a.sort_order from cntr_template_attribute a, contract c where "
                + "a.template_code = c.template_code and c.object_id = ? and a.attribute_name = ?", objectId, attributeName);
    }

    /** ec_cntr_attr_dim_type.name: the name of a dimension type. */
    public static String dimTypeName(Connection conn, String code) throws SQLException {
        return Lookup.string(conn, "select name from cntr_attr_dim_type where code = ?", code);
    }

    /**
     * EcBp_Contract_Parties.validateShare: raises unless the contract's party shares for the role,
     * valid at the day, add up to 100.
     */
    public static void validateShare(Connection conn, String objectId, Timestamp daytime, String partyRole)
            throws SQLException {
        BigDecimal total = Lookup.number(conn, "select sum(party_share) from contract_party_share where object_id = ? "
                + "and party_role = ? and daytime <= ? and (end_date is null or end_date > ?)",
                objectId, partyRole, daytime, daytime);
        if (total.compareTo(BigDecimal.valueOf(100)) != 0) {
            throw new SQLException("ORA-20100: The " + partyRole + " shares of contract " + objectId + " add up to "
                    + total.stripTrailingZeros().toPlainString() + ", not 100");
        }
    }
}
