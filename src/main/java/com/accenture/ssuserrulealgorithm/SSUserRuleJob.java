/*
 * Fills in missing weights for user rules in a PostgreSQL table, then gives every safety-stock
 * parameter row the ss_cov, ss_min, ss_max and rule id of its best-matching rule. main runs
 * updateRuleWeight before updateParamInfo, and that order matters: the parameter step reads the
 * rules again over JDBC and keeps only rows whose rule_weight equals the per-parameter maximum, so
 * the weights must already be stored. Reads go through Spark's JDBC source. Writes go through
 * plain JDBC batched prepared statements on the driver. The only shared state is the two constants
 * and the connection Properties passed to every step.
 */
package com.accenture.ssuserrulealgorithm;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.spark.sql.Column;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.expressions.Window;
import org.apache.spark.sql.functions;

import com.accenture.ssuserrulealgorithm.util.PropUtil;
import com.accenture.ssuserrulealgorithm.util.TableUtil;

public class SSUserRuleJob
{

    /**
     * Marks a rule field as a wildcard: in matching it accepts any parameter value, and in
     * weighting it contributes 1% of that field's weight.
     */
    private final static String ALL = "ALL";

    /**
     * Rows added to a batch before it is executed; rows left over are flushed by the executeBatch
     * call after each loop.
     */
    private final static int BATCH_SIZE = 1000;

    /**
     * Arguments are optional; exactly three (url, user, password) replace the built-in connection
     * defaults.
     */
    public static void main(String[] args)
    {
        SparkSession spark = buildSparkSession();
        Properties connectionProperties = constructConnectionProps(args);

        updateRuleWeight(spark, connectionProperties);
        updateParamInfo(spark, connectionProperties);

        spark.stop();
    }

    private static SparkSession buildSparkSession()
    {
        SparkSession spark = SparkSession
                .builder()
                .appName("SSUserRules")
                .getOrCreate();
        spark.sparkContext().setLogLevel("WARN");
        return spark;
    }

    /**
     * A left outer join pairs each parameter with every rule that passes the filter. Unmatched
     * parameters get a null rule_weight, so their window max is null, the equality is null, and
     * they are dropped and never updated. If two rules tie for the top weight, both rows survive
     * and each produces an update for the same id.
     */
    private static void updateParamInfo(SparkSession spark, Properties connectionProperties)
    {
        Dataset<Row> aggregatedParams = aggregateParams(spark, connectionProperties);
        aggregatedParams.show();
        Dataset<Row> aggregatedRules = aggregateRules(spark, connectionProperties);
        aggregatedRules.show();
        // The filter holds column references to these two exact Dataset instances, so it only
        // resolves in a join between them.
        Column filter = constructFilterForSsUserRule(aggregatedParams, aggregatedRules);

        // keep only the matching rule with the highest weight for each param
        Dataset<Row> paramWithRules = aggregatedParams
                .join(aggregatedRules, filter, "leftouter")
                .withColumn("max_rule_weight", functions.max("rule_weight").over(Window.partitionBy("id")))
                .where(functions.col("rule_weight").equalTo(functions.col("max_rule_weight")))
                .select("id", "rule_id", "ss_cov", "ss_min", "ss_max");

        System.out.println("RESULT");
        paramWithRules.show();

        executeParamUpdate(paramWithRules, connectionProperties);
    }

    /**
     * Gathers, for each parameter, the attributes the rule filter tests: loc_format from the
     * location, price, category_code and shelf_life from the item, and cycle from the sku matched
     * on item and loc. The left outer joins keep parameters without a match, with nulls in those
     * columns. A duplicated key in item, loc or sku repeats the parameter row.
     */
    private static Dataset<Row> aggregateParams(SparkSession spark, Properties connectionProperties)
    {
        Dataset<Row> ssParams = spark.read()
                .jdbc(connectionProperties.getProperty(PropUtil.DB_URL),
                        String.format("%s.%s", TableUtil.DB_SCHEMA, TableUtil.SsParam.TABLE_NAME),
                        connectionProperties);
        Dataset<Row> items = spark.read()
                .jdbc(connectionProperties.getProperty(PropUtil.DB_URL),
                        String.format("%s.%s", TableUtil.DB_SCHEMA, TableUtil.Item.TABLE_NAME),
                        connectionProperties);
        Dataset<Row> locs = spark.read()
                .jdbc(connectionProperties.getProperty(PropUtil.DB_URL),
                        String.format("%s.%s", TableUtil.DB_SCHEMA, TableUtil.Loc.TABLE_NAME),
                        connectionProperties);
        Dataset<Row> skus = spark.read()
                .jdbc(connectionProperties.getProperty(PropUtil.DB_URL),
                        String.format("%s.%s", TableUtil.DB_SCHEMA, TableUtil.Sku.TABLE_NAME),
                        connectionProperties);
        // A sku is identified by the item and loc pair together, not by either alone.
        Column joinSkuExpression = ssParams.col("item")
                .equalTo(skus.col("item"))
                .and(ssParams.col("loc")
                        .equalTo(skus.col("loc")));

        // Columns are taken through each dataset's col() because item and loc exist in several of
        // the joined tables and would otherwise be ambiguous.
        return ssParams
                .join(items, ssParams.col("item").equalTo(items.col("item")), "leftouter")
                .join(locs, ssParams.col("loc").equalTo(locs.col("loc")), "leftouter")
                .join(skus, joinSkuExpression, "leftouter")
                .select(ssParams.col("id"), ssParams.col("item"),
                        ssParams.col("loc"),
                        locs.col("loc_format"),
                        items.col("price"),
                        items.col("category_code"),
                        items.col("shelf_life"), skus.col("cycle"));
    }

    /**
     * A rule stores group names for shelf life, price and cycle. These are resolved to numeric
     * bounds by joining the group-name table three times, each time matching its group and rule
     * columns. After each join, min and max are renamed so the next join of the same table does
     * not produce duplicate min/max columns.
     */
    private static Dataset<Row> aggregateRules(SparkSession spark, Properties connectionProperties)
    {
        Dataset<Row> ssUserRuleParams = spark.read()
                .jdbc(connectionProperties.getProperty(PropUtil.DB_URL),
                        String.format("%s.%s", TableUtil.DB_SCHEMA, TableUtil.SsUserRuleParam.TABLE_NAME),
                        connectionProperties);
        Dataset<Row> ssUserRule = spark.read()
                .jdbc(connectionProperties.getProperty(PropUtil.DB_URL),
                        String.format("%s.%s", TableUtil.DB_SCHEMA, TableUtil.SsUserRule.TABLE_NAME),
                        connectionProperties);
        // Example: a rule with price_group "P1" joins the row whose group is "PriceGroup" and rule
        // is "P1", and that row's min and max become price_group_min and price_group_max.
        Column shelfLifeExpr = ssUserRule.col("shelf_life_group")
                .equalTo(ssUserRuleParams.col("rule"))
                .and(ssUserRuleParams.col("group")
                        .equalTo("ShelfLifeGroup"));
        Column priceGroupExpr = ssUserRule.col("price_group")
                .equalTo(ssUserRuleParams.col("rule"))
                .and(ssUserRuleParams.col("group")
                        .equalTo("PriceGroup"));
        Column cycleExpr = ssUserRule.col("cycle")
                .equalTo(ssUserRuleParams.col("rule"))
                .and(ssUserRuleParams.col("group")
                        .equalTo("Cycle"));

        // The list grows as each join adds bound columns. Each select projects rule_id plus the
        // accumulated list, which drops the joined table's group, rule and other columns before
        // the same table is joined again.
        List<String> fields = new ArrayList<>();
        fields.add("shelf_life_group");
        fields.add("price_group");
        fields.add("category_code");
        fields.add("cycle");
        fields.add("loc_format");
        fields.add("loc");
        fields.add("item");
        fields.add("ss_cov");
        fields.add("ss_min");
        fields.add("ss_max");
        fields.add("rule_weight");

        Dataset<Row> withShelfLifeGroupRange = ssUserRule
                .join(ssUserRuleParams,
                        shelfLifeExpr,
                        "leftouter")
                .withColumnRenamed("min", "shelf_life_group_min")
                .withColumnRenamed("max", "shelf_life_group_max");
        // Added only after the join so the following select keeps the new bound columns.
        fields.add("shelf_life_group_max");
        fields.add("shelf_life_group_min");
        Dataset<Row> withPriceGroupRange = withShelfLifeGroupRange.select("rule_id", fields.toArray(new String[0]))
                .join(ssUserRuleParams,
                        priceGroupExpr,
                        "leftouter")
                .withColumnRenamed("min", "price_group_min")
                .withColumnRenamed("max", "price_group_max");
        fields.add("price_group_max");
        fields.add("price_group_min");
        Dataset<Row> withCycleRange = withPriceGroupRange.select("rule_id", fields.toArray(new String[0]))
                .join(ssUserRuleParams,
                        cycleExpr,
                        "leftouter")
                .withColumnRenamed("min", "cycle_min")
                .withColumnRenamed("max", "cycle_max");
        fields.add("cycle_max");
        fields.add("cycle_min");

        // Result: rule_id, the seven rule fields, ss_cov, ss_min, ss_max, rule_weight and six
        // range bounds.
        return withCycleRange.select("rule_id", fields.toArray(new String[0]));
    }

    /**
     * A parameter matches a rule only if all seven fields pass. Each field passes when the rule
     * holds ALL or the parameter value fits: shelf_life, price and cycle by inclusive range, the
     * rest by equality. A null parameter value or a null bound makes the comparison null, so only
     * ALL lets it through. Example: shelf_life 10 passes bounds 5 to 30, and also passes any rule
     * whose shelf_life_group is ALL.
     */
    private static Column constructFilterForSsUserRule(Dataset<Row> aggregatedParams, Dataset<Row> aggregatedRules)
    {
        return aggregatedParams.col("shelf_life")
                .between(aggregatedRules.col("shelf_life_group_min"), aggregatedRules.col("shelf_life_group_max"))
                .or(aggregatedRules.col("shelf_life_group")
                        .equalTo(ALL))
                .and(aggregatedParams.col("price")
                        .between(aggregatedRules.col("price_group_min"), aggregatedRules.col("price_group_max"))
                        .or(aggregatedRules.col("price_group")
                                .equalTo(ALL)))
                .and(aggregatedParams.col("cycle")
                        .between(aggregatedRules.col("cycle_min"), aggregatedRules.col("cycle_max"))
                        .or(aggregatedRules.col("cycle")
                                .equalTo(ALL)))
                .and(aggregatedParams.col("category_code")
                        .equalTo(aggregatedRules.col("category_code"))
                        .or(aggregatedRules.col("category_code")
                                .equalTo(ALL)))
                .and(aggregatedParams.col("loc_format")
                        .equalTo(aggregatedRules.col("loc_format"))
                        .or(aggregatedRules.col("loc_format")
                                .equalTo(ALL)))
                .and(aggregatedParams.col("loc")
                        .equalTo(aggregatedRules.col("loc"))
                        .or(aggregatedRules.col("loc")
                                .equalTo(ALL)))
                .and(aggregatedParams.col("item")
                        .equalTo(aggregatedRules.col("item"))
                        .or(aggregatedRules.col("item")
                                .equalTo(ALL)));
    }

    /**
     * Only rules whose rule_weight is null are selected, so weights already stored are never
     * recomputed.
     */
    private static void updateRuleWeight(SparkSession spark, Properties connectionProperties)
    {
        Dataset<Row> ssUserRules = spark.read()
                .jdbc(connectionProperties.getProperty(PropUtil.DB_URL),
                        String.format("%s.%s", TableUtil.DB_SCHEMA, TableUtil.SsUserRule.TABLE_NAME),
                        connectionProperties);
        // The global temp view must be queried with the global-temp schema prefix, which
        // SPARK_GLOBAL_SCHEMA supplies. Replacing the view means a second call in the same session
        // does not fail.
        ssUserRules.createOrReplaceGlobalTempView(TableUtil.SsUserRule.TABLE_NAME);

        String selectQuery = String.format("select * from %s.%s where %s is null",
                TableUtil.SPARK_GLOBAL_SCHEMA,
                TableUtil.SsUserRule.TABLE_NAME,
                "rule_weight");
        Dataset<Row> ssUserRuleWithRuleWeightNull = spark.sql(selectQuery);
        ssUserRuleWithRuleWeightNull.show();

        executeUpdatingRuleWeight(ssUserRuleWithRuleWeightNull, connectionProperties);
    }

    /**
     * The same Properties feed both Spark's JDBC reader and the DriverManager calls. "driver" and
     * "isolationLevel" are options Spark's JDBC source understands.
     */
    private static Properties constructConnectionProps(String[] args)
    {
        // the password argument is left out of the log
        System.out.println("ARGS: " + (args == null ? "null"
                : Arrays.toString(Arrays.copyOf(args, Math.min(args.length, 2)))));
        String DB_URL = "jdbc:postgresql://localhost:5432/postgres";
        String DB_USER = "postgres";
        String DB_PWD = "<DB_PASSWORD>";

        // Any count other than exactly three, including one, two or four, leaves all defaults in
        // place.
        if (args != null && args.length == 3)
        {
            DB_URL = args[0];
            DB_USER = args[1];
            DB_PWD = args[2];
        }

        Properties connectionProperties = new Properties();
        connectionProperties.put(PropUtil.DB_URL, DB_URL);
        connectionProperties.put(PropUtil.DB_USERNAME, DB_USER);
        connectionProperties.put(PropUtil.DB_PASSWORD, DB_PWD);
        connectionProperties.put("driver", "org.postgresql.Driver");
        connectionProperties.put("isolationLevel", "READ_COMMITTED");
        return connectionProperties;
    }

    /**
     * Collects the null-weight rules on the driver and updates each rule's weight by rule_id in
     * batches. With 2500 rows, two batches of 1000 run inside the loop and 500 run at the final
     * executeBatch. The printed save size is then 500, since it counts only that last call's
     * results.
     */
    private static void executeUpdatingRuleWeight(Dataset<Row> ssUserRuleWithRuleWeightNull,
                                                  Properties connectionProperties)
    {
        try (final Connection connection = DriverManager.getConnection(connectionProperties.getProperty(PropUtil.DB_URL),
                    connectionProperties.getProperty(PropUtil.DB_USERNAME), connectionProperties.getProperty(PropUtil.DB_PASSWORD));

            final PreparedStatement preparedStatement = connection.prepareStatement(
                    String.format("UPDATE %s.%s SET rule_weight=? WHERE rule_id=?",
                            TableUtil.DB_SCHEMA,
                            TableUtil.SsUserRule.TABLE_NAME)
            ))
        {
            // A counter object is used because the lambda cannot reassign a local variable;
            // forEach over the collected list runs on the driver thread.
            AtomicInteger batchCounter = new AtomicInteger(0);
            // coalesce(5) only lowers the partition count before collecting; every row still ends
            // up in driver memory.
            ssUserRuleWithRuleWeightNull
                    .coalesce(5)
                    .collectAsList()
                    .forEach(row -> {
                        try
                        {
                            batchCounter.incrementAndGet();
                            // rule_id is read as BigDecimal, so the column must come back from the
                            // database as a decimal type; another type fails at assignment.
                            preparedStatement.setBigDecimal(1, countRuleWeight(row));
                            final BigDecimal idValue = row.getAs("rule_id");
                            preparedStatement.setBigDecimal(2, idValue);
                            preparedStatement.addBatch();

                            if (batchCounter.get() == BATCH_SIZE)
                            {
                                int[] batchResults = preparedStatement.executeBatch();
                                System.out.println(Arrays.toString(batchResults));
                                batchCounter.set(0);
                            }

                        }
                        catch (Exception e)
                        {
                            // A failing row or batch stops the job, so no rule is left unweighted.
                            throw new RuntimeException(e);
                        }
                    });

            int[] results = preparedStatement.executeBatch();
            System.out.println("***");
            System.out.println(Arrays.toString(results));
            System.out.println("Save size: " + results.length);
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Same batching as the rule-weight update. Each row copies its winning rule's ss_cov, ss_min,
     * ss_max and rule_id onto the parameter with the same id. The declared Java types (Long,
     * BigDecimal, String) must match the column types Spark reads. Otherwise the assignment
     * throws, and the wrapped exception stops the job.
     */
    private static void executeParamUpdate(Dataset<Row> ssParamWithHighMaxRuleWeight,
                                           Properties connectionProperties)
    {
        try (final Connection connection = DriverManager.getConnection(connectionProperties.getProperty(PropUtil.DB_URL),
                    connectionProperties.getProperty(PropUtil.DB_USERNAME), connectionProperties.getProperty(PropUtil.DB_PASSWORD));

            final PreparedStatement stat = connection.prepareStatement(
                    String.format("UPDATE %s.%s SET ss_cov=?, ss_min=?, ss_max=?, ss_user_rule_id=?  WHERE id=?",
                            TableUtil.DB_SCHEMA,
                            TableUtil.SsParam.TABLE_NAME)
            ))
        {
            AtomicInteger batchCounter = new AtomicInteger(0);

            ssParamWithHighMaxRuleWeight
                    .coalesce(5)
                    .collectAsList()
                    .forEach(row -> {
                        try
                        {
                            batchCounter.incrementAndGet();
                            Long id = row.getAs("id");
                            BigDecimal ruleId = row.getAs("rule_id");
                            String ssCov = row.getAs("ss_cov");
                            BigDecimal ssMin = row.getAs("ss_min");
                            BigDecimal ssMax = row.getAs("ss_max");

                            stat.setString(1, ssCov);
                            stat.setBigDecimal(2, ssMin);
                            stat.setBigDecimal(3, ssMax);
                            stat.setBigDecimal(4, ruleId);
                            // id is unboxed for setLong, so a null id would throw at this point.
                            stat.setLong(5, id);
                            stat.addBatch();

                            if (batchCounter.get() == BATCH_SIZE)
                            {
                                int[] batchResults = stat.executeBatch();
                                System.out.println(Arrays.toString(batchResults));
                                batchCounter.set(0);
                            }
                        }
                        catch (Exception e)
                        {
                            throw new RuntimeException(e);
                        }
                    });

            int[] results = stat.executeBatch();
            System.out.println("***");
            System.out.println(Arrays.toString(results));
        }
        catch (SQLException e)
        {
            throw new RuntimeException(e);
        }
    }

    // each specific field adds its weight (1, 2, 4, ... 64); a field set to ALL adds only 1% of it
    private static BigDecimal countRuleWeight(Row row)
    {
        // Factor for fields set to ALL. A null field is not equal to ALL, so it keeps factor one
        // and counts as specific.
        final BigDecimal allFactor = new BigDecimal("0.01");

        BigDecimal shelfLifeGroupFactor = ALL.equals(row.getAs("shelf_life_group"))
                ? allFactor : BigDecimal.ONE;
        BigDecimal priceGroupFactor = ALL.equals(row.getAs("price_group"))
                ? allFactor : BigDecimal.ONE;
        BigDecimal categoryCodeFactor = ALL.equals(row.getAs("category_code"))
                ? allFactor : BigDecimal.ONE;
        BigDecimal cycleFactor = ALL.equals(row.getAs("cycle"))
                ? allFactor : BigDecimal.ONE;
        BigDecimal locFormatFactor = ALL.equals(row.getAs("loc_format"))
                ? allFactor : BigDecimal.ONE;
        BigDecimal locFactor = ALL.equals(row.getAs("loc"))
                ? allFactor : BigDecimal.ONE;
        BigDecimal itemFactor = ALL.equals(row.getAs("item"))
                ? allFactor : BigDecimal.ONE;

        // The specific weights are powers of two, and all ALL contributions together stay below 2.
        // So a rule specific on a higher field always outranks one specific only on lower fields.
        // Example: item specific, the rest ALL, gives 64 + 0.63 = 64.63. The other six fields
        // specific with item ALL gives 63 + 0.64 = 63.64. All seven specific gives 127; all seven
        // ALL gives 1.27.
        return shelfLifeGroupFactor.multiply(BigDecimal.ONE).add(
                priceGroupFactor.multiply(new BigDecimal("2")).add(
                        categoryCodeFactor.multiply(new BigDecimal("4")).add(
                                cycleFactor.multiply(new BigDecimal("8")).add(
                                        locFormatFactor.multiply(new BigDecimal("16")).add(
                                                locFactor.multiply(new BigDecimal("32")).add(
                                                        itemFactor.multiply(new BigDecimal("64"))
                                                )
                                        )
                                )
                        )
                )
        );
    }
}
