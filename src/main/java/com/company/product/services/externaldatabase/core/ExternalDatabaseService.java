/*
 * Exports a tenant's database to CSV files: it fetches the tenant's connection settings, lists the
 * tables through JDBC metadata and writes each table's full contents with H2's Csv tool.
 */
package com.company.product.services.externaldatabase.core;

import com.company.product.updater.database.DatabaseConfiguration;
import com.company.product.updater.database.DatabaseManagementService;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import org.h2.tools.Csv;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExternalDatabaseService {
    @Autowired
    private DatabaseManagementService databaseManagementService;

    /** Writes every table of the tenant's database as <schema>.<table>.csv into the folder. */
    public void exportDatabase(String path, String tenantIdentifier) throws Exception {
        // The second argument is true only for tenant identifier "0".
        DatabaseConfiguration dc = databaseManagementService.getConfigurationFor(tenantIdentifier, "0".equals(tenantIdentifier));
        try (Connection connection = DriverManager.getConnection(dc.getJdbcUrl(), dc.getUsername(), dc.getPassword());
             ResultSet tables = connection.getMetaData().getTables(null, null, "%", new String[]{"TABLE"})) {
            while (tables.next()) {
                String schema = tables.getString("TABLE_SCHEM");
                String table = tables.getString("TABLE_NAME");
                try (Statement statement = connection.createStatement();
                     ResultSet rows = statement.executeQuery("SELECT * FROM \"" + schema + "\".\"" + table + "\"")) {
                    // Each table uses its own statement, closed before the next table is read;
                    // files are written as UTF-8.
                    new Csv().write(new File(path, schema + "." + table + ".csv").getPath(), rows, "UTF-8");
                }
            }
        }
    }
}
