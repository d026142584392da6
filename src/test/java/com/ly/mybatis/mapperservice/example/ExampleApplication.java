/*
 * Walks through the SpringUtil API against an in-memory person table. It creates the table from
 * the DDL derived from Person, then inserts, upserts, updates, lists, pages, counts and deletes,
 * printing each result. Each step builds on rows and ids left by the earlier ones, so the order of
 * steps matters. Try-with-resources closes the context when main ends.
 */
package com.ly.mybatis.mapperservice.example;

import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.ly.mybatis.mapperservice.annotation.EnableMapperPlus;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.join.SpringUtil;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;

import java.util.Arrays;
import java.util.List;

import org.mybatis.spring.annotation.MapperScan;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * A Spring Boot application on an in-memory H2 database that writes and reads persons through
 * SpringUtil.
 */
@SpringBootApplication
@EnableMapperPlus
@MapperScan(basePackageClasses = PersonMapper.class)
public class ExampleApplication {

    /**
     * Page queries need this inner interceptor to run a count and limit the rows; without it no
     * page total or page count is produced.
     */
    @Bean
    public MybatisPlusInterceptor mybatisPlusInterceptor() {
        MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
        interceptor.addInnerInterceptor(new PaginationInnerInterceptor());
        return interceptor;
    }

    public static void main(String[] args) {
        try (ConfigurableApplicationContext context = SpringApplication.run(ExampleApplication.class, args)) {
            // The table must exist before any SpringUtil call.
            context.getBean(JdbcTemplate.class).execute(MyBatisTableUtil.getTableInfo(Person.class).getMysqlScript());

            Person ann = new Person("Ann", 30);
            // The insert assigns ann's id, which detail reads next.
            SpringUtil.insert(ann);
            System.out.println("insert: " + SpringUtil.detail(Person.class, ann.getId()).get());

            PersonForm form = new PersonForm();
            form.setName("Bob");
            // The form has no age, so beforeInsert sets 18; the printed log then shows the
            // postInsert entry.
            Result<Person> bob = SpringUtil.insertForm(form);
            System.out.println("insertForm: " + SpringUtil.detail(Person.class, bob.get().getId()).get()
                    + ", " + context.getBean(PersonInterceptor.class).getLog());

            Person cid = new Person("Cid", 40);
            SpringUtil.insertBatch(Arrays.asList(cid, new Person("Dee", 50)), 100);
            System.out.println("insertBatch: " + SpringUtil.list(Person.class, new QueryWrapper<>()).get());

            // olderCid carries cid's id and is updated to 41, while Eve has no id and is inserted,
            // printing 1 inserted and 1 updated.
            Person olderCid = new Person("Cid", 41);
            olderCid.setId(cid.getId());
            ImportBatchResult<Person> upsert = SpringUtil.saveOrUpdateBatch(Arrays.asList(olderCid, new Person("Eve", 25)), 100);
            System.out.println("saveOrUpdateBatch: " + upsert.getInsert().size() + " inserted, " + upsert.getUpdate().size()
                    + " updated, " + SpringUtil.list(Person.class, new QueryWrapper<>()).get());

            // Only the id and age are set; the null name leaves the stored name as it is.
            PersonForm birthday = new PersonForm();
            birthday.setId(ann.getId());
            birthday.setAge(31);
            SpringUtil.updateForm(birthday);
            System.out.println("updateForm: " + SpringUtil.detail(Person.class, ann.getId()).get());

            // Matches Ann, now 31, and Cid, now 41.
            PersonCondition condition = new PersonCondition();
            condition.setAges(Arrays.asList(31, 41));
            System.out.println("list by ages 31, 41: " + SpringUtil.list(condition).get());

            // Five rows (Ann, Bob, Cid, Dee, Eve) in pages of 2 give 3 pages, and page 2 holds two
            // rows.
            Result<IPage<PersonVo>> page = SpringUtil.page(new Page<>(2, 2), new PersonCondition());
            System.out.println("page 2 of " + page.get().getPages() + ": " + page.get().getRecords());

            System.out.println("detail: " + SpringUtil.detail(Person.class, bob.get().getId()).get());

            // Cid at 41 and Dee at 50 give 2.
            System.out.println("count of age >= 40: " + SpringUtil.count(Person.class, new QueryWrapper<Person>().ge("age", 40)));

            // Bob and Cid are deleted; beforeDelete adds its entry to the printed log.
            List<Long> ids = Arrays.asList(bob.get().getId(), cid.getId());
            System.out.println("delete by ids: " + SpringUtil.delete(Person.class, ids) + ", "
                    + SpringUtil.list(Person.class, new QueryWrapper<>()).get() + ", " + context.getBean(PersonInterceptor.class).getLog());
        }
    }
}
