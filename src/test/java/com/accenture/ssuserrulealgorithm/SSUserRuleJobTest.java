/*
 * Integration tests that run SSUserRuleJob.main against a live PostgreSQL database and check the
 * rows it leaves behind. Before each test the public schema is dropped and rebuilt from
 * schema.sql, so every test starts with empty tables. Each test inserts rules and params through
 * the generic insert helper, runs the job with connection arguments, then renders query results as
 * strings to compare. The job opens its own connection from those arguments, while this class
 * keeps a separate one for setup and checks.
 */
package com.accenture.ssuserrulealgorithm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs SSUserRuleJob.main against the PostgreSQL that scripts/with-test-db.sh starts, on tables made
 * from schema.sql.
 */
class SSUserRuleJobTest
{

    /**
     * Rule column value the tests use where a rule should match any param.
     */
    private static final String ALL = "ALL";

    /**
     * Fails the test setup with this message when the variable is missing; user and password may
     * be absent.
     */
    private final String url = Objects.requireNonNull(System.getenv("SS_TEST_DB_URL"),
            "run the tests through scripts/with-test-db.sh");
    private final String user = System.getenv("SS_TEST_DB_USER");
    private final String password = System.getenv("SS_TEST_DB_PASSWORD");

    private Connection connection;

    @BeforeEach
    void createTables() throws Exception
    {
        connection = DriverManager.getConnection(url, user, password);
        try (Statement statement = connection.createStatement();
             InputStream schema = getClass().getResourceAsStream("/schema.sql"))
        {
            // Destructive: wipes every table in the target database's public schema.
            statement.execute("DROP SCHEMA public CASCADE; CREATE SCHEMA public;");
            // The whole script goes through one execute call, as a single string.
            statement.execute(new String(schema.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @AfterEach
    void close() throws Exception
    {
        connection.close();
    }

    @Test
    void scoresRulesWithoutWeightAndKeepsSetWeights() throws Exception
    {
        // Rules 1 and 2 have no weight and get scored; rule 3's preset weight of 5 must come back
        // unchanged.
        insertRule(1, ALL, ALL, ALL, ALL, ALL, ALL, ALL, null);
        insertRule(2, ALL, ALL, ALL, ALL, ALL, ALL, "I1", null);
        insertRule(3, ALL, ALL, ALL, ALL, ALL, ALL, ALL, 5);

        runJob();

        // Rule 2, which names an item, is expected to score higher than rule 1, which matches
        // everything.
        assertEquals(List.of("1 1.27", "2 64.63", "3 5"),
                query("SELECT rule_id, rule_weight FROM ss_user_rule ORDER BY rule_id"));
    }

    @Test
    void givesEachParamItsTopWeightMatchingRule() throws Exception
    {
        insert("ss_user_rule_param", "ShelfLifeGroup", "SHORT", 0, 10);
        insert("ss_user_rule_param", "ShelfLifeGroup", "LONG", 11, 100);
        insert("ss_user_rule_param", "PriceGroup", "CHEAP", 0, 5);
        insert("ss_user_rule_param", "PriceGroup", "DEAR", 6, 1000);
        insert("ss_user_rule_param", "Cycle", "WEEKLY", 1, 7);
        insert("item", "I1", 5, "C1", 10);
        insert("item", "I2", 50, "C2", 50);
        insert("loc", "L1", "F1");
        insert("loc", "L2", "F2");
        insert("sku", "I1", "L1", 7);
        insert("sku", "I2", "L2", 14);
        insert("ss_param", 1, "I1", "L1", null, null, null, null);
        insert("ss_param", 2, "I2", "L2", null, null, null, null);
        // I9 has no item and no sku row
        insert("ss_param", 3, "I9", "L1", null, null, null, null);

        insertRule(2, "SHORT", "CHEAP", "C1", "WEEKLY", "F1", "L1", "I1", null);
        insertRule(3, "LONG", "DEAR", ALL, ALL, ALL, ALL, ALL, null);
        // outweigh rule 3 but miss param 2: its cycle is 14, its price 50
        insertRule(4, ALL, ALL, ALL, "WEEKLY", ALL, ALL, ALL, null);
        insertRule(6, ALL, "CHEAP", "C2", ALL, ALL, ALL, ALL, null);
        insertRule(7, ALL, ALL, ALL, ALL, ALL, "L1", ALL, null);
        // outweighs rule 7 but misses param 3, whose shelf life is unknown
        insertRule(8, "SHORT", ALL, ALL, ALL, ALL, "L1", ALL, null);

        runJob();

        // Rule ids map to the values set by insertRule: param 1 gets rule 2 (cov2 20 25), param 2
        // gets rule 3, and param 3 gets rule 7 because rule 8 needs a known shelf life.
        assertEquals(List.of("1 cov2 20 25 2", "2 cov3 30 35 3", "3 cov7 70 75 7"),
                query("SELECT id, ss_cov, ss_min, ss_max, ss_user_rule_id FROM ss_param ORDER BY id"));
    }

    @Test
    void failsWhenAnUpdateIsRefused() throws Exception
    {
        insertRule(1, ALL, ALL, ALL, ALL, ALL, ALL, ALL, null);
        insert("ss_param", 1, "I1", "L1", null, null, null, null);
        // Arguments are url, user and password, in the same order runJob uses.
        String[] readerArgs = {url, "reader", "reader"};
        try (Statement statement = connection.createStatement())
        {
            // The reader role can only select, so the job's updates are refused.
            statement.execute("DROP ROLE IF EXISTS reader; CREATE ROLE reader LOGIN PASSWORD 'reader';"
                    + " GRANT USAGE ON SCHEMA public TO reader; GRANT SELECT ON ALL TABLES IN SCHEMA public TO reader;");
            assertThrows(RuntimeException.class, () -> SSUserRuleJob.main(readerArgs));
            statement.execute("GRANT UPDATE ON ss_user_rule TO reader");
            // Granting updates on ss_user_rule alone still leaves ss_param read-only, so the
            // second run must also throw.
            assertThrows(RuntimeException.class, () -> SSUserRuleJob.main(readerArgs));
        }

        // The single rule and single param form one joined row. The rule's weight is 1.27, but the
        // param's rule id is still null.
        assertEquals(List.of("1 1.27 null"),
                query("SELECT rule_id, rule_weight, ss_user_rule_id FROM ss_user_rule, ss_param"));
    }

    private void runJob()
    {
        SSUserRuleJob.main(new String[] {url, user, password});
    }

    private void insertRule(int id, String shelfLifeGroup, String priceGroup, String categoryCode, String cycle,
                            String locFormat, String loc, String item, Integer ruleWeight) throws Exception
    {
        // Coverage is "cov" plus the id, the minimum is id times 10 and the maximum is that plus
        // 5. For example, rule 7 gives cov7, 70 and 75, so expected rows show which rule won.
        insert("ss_user_rule", id, shelfLifeGroup, priceGroup, categoryCode, cycle, locFormat, loc, item,
                "cov" + id, id * 10, id * 10 + 5, ruleWeight);
    }

    private void insert(String table, Object... values) throws Exception
    {
        // There is no column list, so values must follow the table's column order, with one
        // placeholder each.
        String marks = String.join(", ", Collections.nCopies(values.length, "?"));
        try (PreparedStatement statement = connection.prepareStatement(
                String.format("INSERT INTO %s VALUES (%s)", table, marks)))
        {
            for (int i = 0; i < values.length; i++)
            {
                // JDBC parameters are 1-based.
                statement.setObject(i + 1, values[i]);
            }
            statement.executeUpdate();
        }
    }

    // each row as its columns joined by spaces, numbers without trailing zeros
    private List<String> query(String sql) throws Exception
    {
        List<String> rows = new ArrayList<>();
        try (Statement statement = connection.createStatement(); ResultSet resultSet = statement.executeQuery(sql))
        {
            while (resultSet.next())
            {
                List<String> columns = new ArrayList<>();
                for (int i = 1; i <= resultSet.getMetaData().getColumnCount(); i++)
                {
                    Object value = resultSet.getObject(i);
                    // Stripping trailing zeros turns a stored 5.00 into "5"; other values, null
                    // included, go through String.valueOf.
                    columns.add(value instanceof BigDecimal
                            ? ((BigDecimal) value).stripTrailingZeros().toPlainString() : String.valueOf(value));
                }
                rows.add(String.join(" ", columns));
            }
        }
        return rows;
    }
}
