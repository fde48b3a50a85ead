package com.adventnet.passtrix.integrations.ads;

import com.adventnet.ds.query.Criteria;
import com.adventnet.passtrix.PersistenceHandler;
import com.adventnet.persistence.Row;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The suite integration: the products of the suite in table ADSPRODUCTS, the parent product being
 * the one this server is integrated into.
 */
public class ADSFConnector {

    public static final ADSFConnector meoneAccess = new ADSFConnector();

    private Object[] getParentProduct() {
        List<Object[]> rows = PersistenceHandler.queryRows("SELECT PRODUCT_ID, TAG_NAME, PROTOCOL, HOST, PORT FROM ADSPRODUCTS"
                + " WHERE IS_PARENT = TRUE AND IS_INTEGRATED = TRUE");
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The parent product's id, or null when this server is not integrated. */
    public Long getParentprodID() {
        Object[] parent = getParentProduct();
        return parent == null ? null : (Long) parent[0];
    }

    public String getTagName() {
        Object[] parent = getParentProduct();
        return parent == null ? null : (String) parent[1];
    }

    public String getProdURL() {
        Object[] parent = getParentProduct();
        return parent == null ? null : constructURL((String) parent[2], (String) parent[3], (Integer) parent[4]);
    }

    /** HOST, PROTOCOL and PORT of the parent product; empty when there is none. */
    public JSONObject getProdDetails() {
        JSONObject details = new JSONObject();
        Object[] parent = getParentProduct();
        if (parent != null) {
            details.put("PROTOCOL", parent[2]).put("HOST", parent[3]).put("PORT", parent[4]);
        }
        return details;
    }

    public String constructURL(String protocol, String host, int port) {
        return protocol + "://" + host + ":" + port;
    }

    /** The rows of the suite table whose column equals the criteria's value. */
    public Iterator getRows(String tableName, Criteria criteria) {
        List<Row> rows = new ArrayList<>();
        try (Connection con = PersistenceHandler.getConnection();
                PreparedStatement ps = con.prepareStatement("SELECT * FROM " + tableName + " WHERE " + criteria.getColumn().getColumnName() + " = ?")) {
            ps.setObject(1, criteria.getValue());
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next()) {
                    Map<String, Object> values = new HashMap<>();
                    for (int i = 1; i <= meta.getColumnCount(); i++) {
                        values.put(meta.getColumnName(i), rs.getObject(i));
                    }
                    rows.add(new Row(values));
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to read " + tableName, e);
        }
        return rows.iterator();
    }
}
