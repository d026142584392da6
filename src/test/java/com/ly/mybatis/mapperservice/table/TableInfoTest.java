/*
 * Checks that MyBatisTableUtil derives table metadata from entity classes. For Person it checks
 * the table name, the ordered columns, the primary key and lookups from getters to columns. For a
 * sample class whose fields cover naming, length, scale, type and logic-delete rules, it checks
 * the generated MySQL create script. That script is then run on an in-memory H2 database in MySQL
 * mode, followed by an insert, to show it is accepted.
 */
package com.ly.mybatis.mapperservice.table;

import com.baomidou.mybatisplus.annotation.TableField;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableLogic;
import com.baomidou.mybatisplus.annotation.TableName;
import com.ly.mybatis.mapperservice.example.Person;
import com.ly.mybatis.mapperservice.table.annotation.MyTableField;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.LocalDateTime;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TableInfoTest {

    /**
     * The excludeProperty setting drops skipped, just as exist = false drops temp, so neither
     * appears in the expected script.
     */
    @TableName(excludeProperty = "skipped")
    static class SampleRow {
        @TableId
        private Long id;
        /**
         * Camel-case properties become snake_case columns, so userName maps to user_name.
         */
        private String userName;
        /**
         * A length of 64 replaces the VARCHAR(255) that unannotated strings get.
         */
        @MyTableField(length = 64)
        private String note;
        private Long ownerId;
        private BigDecimal price;
        /**
         * A numericScale of 2 yields DECIMAL(18,2) instead of the DECIMAL(20,4) that price gets.
         */
        @TableField(numericScale = "2")
        private BigDecimal rate;
        /**
         * Boolean maps to TINYINT(1), and LocalDateTime maps to TIMESTAMP.
         */
        private Boolean active;
        private LocalDateTime createdAt;
        /**
         * The logic-delete column gets default '0', so new rows start as not deleted.
         */
        @TableLogic
        private Integer deleted;
        @TableField(exist = false)
        private String temp;
        private String skipped;
    }

    @Test
    void personTableInfo() {
        TableInfo tableInfo = MyBatisTableUtil.getTableInfo(Person.class);
        assertEquals("person", tableInfo.getTableName());
        assertThat(tableInfo.getFieldList()).extracting(TableFieldInfo::getColumn).containsExactly("id", "name", "age");
        assertEquals("id", tableInfo.getPrimaryFieldInfo().getProperty());
        assertThat(MyBatisTableUtil.getTableFieldMap(Person.class)).containsOnlyKeys("id", "name", "age");
        // Passing a getter limits the map to that one property's entry.
        assertEquals(Collections.singletonMap("age", "age"), MyBatisTableUtil.getTableFieldMap(Person.class, Person::getAge));
        assertEquals("name", MyBatisTableUtil.getColumnBySFunction(Person::getName));
    }

    @Test
    void mysqlScriptFollowsTheFieldRulesAndRunsOnH2() throws Exception {
        String script = MyBatisTableUtil.getTableInfo(SampleRow.class).getMysqlScript();
        assertEquals("create table if not exists `sample_row`(\n"
                + "id BIGINT(36) primary key,\n"
                + "user_name VARCHAR(255),\n"
                + "note VARCHAR(64),\n"
                + "owner_id BIGINT(36),\n"
                + "price DECIMAL(20,4),\n"
                + "rate DECIMAL(18,2),\n"
                + "active TINYINT(1),\n"
                + "created_at TIMESTAMP,\n"
                + "deleted INTEGER(20) default '0'\n"
                + ")", script);
        // MODE=MySQL lets H2 read the MySQL-style script, and DATABASE_TO_LOWER folds names so the
        // unquoted insert finds sample_row.
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:ddl;MODE=MySQL;DATABASE_TO_LOWER=TRUE")) {
            connection.createStatement().execute(script);
            // The insert leaves out note, owner_id, rate and deleted, so it passes only if the
            // script made those columns nullable or gave them defaults.
            connection.createStatement().execute("insert into sample_row(id, user_name, price, active, created_at) values (1, 'a', 1.5, 1, now())");
        }
    }
}
