/*
 * Spring Boot integration tests that drive RepositoryService, SpringUtil and a hand-built
 * RepositoryTemplate against the person table. They check the stored rows, the Result flags and
 * messages, and the PersonInterceptor log. Every test starts from an empty table and an empty log,
 * so the single-row and log assertions do not depend on test order. Rows are read back with plain
 * SQL through JdbcTemplate, so each write is checked apart from the read path under test. Small
 * helpers build stored persons, forms and age conditions.
 */
package com.ly.mybatis.mapperservice;

import com.baomidou.mybatisplus.core.conditions.Wrapper;
import com.baomidou.mybatisplus.core.conditions.query.QueryWrapper;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.core.metadata.IPage;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;
import com.ly.mybatis.mapperservice.example.ExampleApplication;
import com.ly.mybatis.mapperservice.example.Person;
import com.ly.mybatis.mapperservice.example.PersonCondition;
import com.ly.mybatis.mapperservice.example.PersonForm;
import com.ly.mybatis.mapperservice.example.PersonInterceptor;
import com.ly.mybatis.mapperservice.example.PersonMapper;
import com.ly.mybatis.mapperservice.example.PersonVo;
import com.ly.mybatis.mapperservice.model.BatchResult;
import com.ly.mybatis.mapperservice.model.ImportBatchResult;
import com.ly.mybatis.mapperservice.model.ResolveHolder;
import com.ly.mybatis.mapperservice.model.Result;
import com.ly.mybatis.mapperservice.service.RepositoryService;
import com.ly.mybatis.mapperservice.service.builder.RepositoryTemplate;
import com.ly.mybatis.mapperservice.service.builder.RepositoryTemplateBuilder;
import com.ly.mybatis.mapperservice.service.join.SpringUtil;
import com.ly.mybatis.mapperservice.support.PersonByName;
import com.ly.mybatis.mapperservice.support.PersonByNameMapper;
import com.ly.mybatis.mapperservice.support.PersonHooks;
import com.ly.mybatis.mapperservice.table.MyBatisTableUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.InvocationHandler;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The example application with the test hooks and the name-keyed mapper, on H2.
 */
@SpringBootTest(classes = {ExampleApplication.class, RepositoryServiceTest.TestConfig.class})
class RepositoryServiceTest {

    // Adds the mappers in PersonByNameMapper's package and the PersonHooks bean to the example
    // application's context; relationIndexesKeyRowsByNameAndAge needs that mapper.
    @Configuration
    @MapperScan(basePackageClasses = PersonByNameMapper.class)
    @Import(PersonHooks.class)
    static class TestConfig {
    }

    @Autowired
    private RepositoryService repositoryService;
    // The same singleton bean the hooks run on, so its log shows which hooks fired and with what
    // data.
    @Autowired
    private PersonInterceptor personInterceptor;
    // Used for the DDL and for reads that bypass the code under test.
    @Autowired
    private JdbcTemplate jdbc;
    // applicationContext and personMapper are only needed to build a RepositoryTemplate by hand in
    // builtTemplates.
    @Autowired
    private ApplicationContext applicationContext;
    @Autowired
    private PersonMapper personMapper;

    // Runs the DDL derived from Person, then empties the table and the log. The log is a plain
    // list on a singleton, so without the clear, entries from earlier tests would reach later log
    // assertions.
    @BeforeEach
    void emptyTable() {
        jdbc.execute(MyBatisTableUtil.getTableInfo(Person.class).getMysqlScript());
        jdbc.update("delete from person");
        personInterceptor.getLog().clear();
    }

    // Returns the same object it inserted, so callers can read the id the insert assigned to it.
    private Person stored(String name, Integer age) {
        Person person = new Person(name, age);
        assertTrue(SpringUtil.insert(person).isSuccess());
        return person;
    }

    // Renders each row as name and age, with a dash for a null age, e.g. Bob with no age becomes
    // "Bob -". The ordering by name and then age makes list comparisons deterministic.
    private List<String> rows() {
        return jdbc.queryForList("select concat(name, ' ', coalesce(cast(age as varchar), '-')) from person order by name, age", String.class);
    }

    private static PersonForm form(Long id, String name, Integer age) {
        PersonForm form = new PersonForm();
        form.setId(id);
        form.setName(name);
        form.setAge(age);
        return form;
    }

    // With no arguments this gives an empty ages list, which the tests expect to match no rows.
    private static PersonCondition condition(Integer... ages) {
        PersonCondition condition = new PersonCondition();
        condition.setAges(Arrays.asList(ages));
        return condition;
    }

    // Person, PersonVo, PersonForm and PersonCondition all reach the Person template through its
    // @Relation, while String has no such link and throws. A null condition counts every row: Ann
    // plus Bob gives 2.
    @Test
    void entityVoFormAndConditionFormReachTheEntityTemplate() {
        Person ann = new Person("Ann", 30);
        assertTrue(repositoryService.insert(Person.class, ann).isSuccess());
        assertEquals("Ann", repositoryService.<Person, PersonVo, PersonForm, PersonCondition>detail(PersonVo.class, ann.getId()).get().getName());
        assertTrue(repositoryService.insertForm(PersonForm.class, form(null, "Bob", 20)).isSuccess());
        assertEquals(2, repositoryService.count(PersonCondition.class, null));
        assertThrows(RuntimeException.class, () -> repositoryService.count(String.class, null));
    }

    @Test
    void entityWrites() {
        Person ann = stored("Ann", 30);

        // Bob has no id, so update reports failure with the expected message and writes nothing.
        Person noKey = new Person("Bob", 1);
        Result<Person> missingKey = SpringUtil.update(noKey);
        assertFalse(missingKey.isSuccess());
        assertEquals("更新主键缺失", missingKey.getMessage());

        // Null fields are not written. The first call changes only the age to 31, and the second
        // changes only the name of rows aged 31, giving "Anna 31".
        assertTrue(SpringUtil.update(ann.getId(), new Person(null, 31)).isSuccess());
        assertTrue(SpringUtil.update(new Person("Anna", null), new QueryWrapper<Person>().eq("age", 31)).isSuccess());
        assertEquals(Collections.singletonList("Anna 31"), rows());

        // The first insertOrUpdate inserts Cid and assigns its id. The second call therefore
        // updates that row instead of adding one, leaving two rows.
        Person cid = new Person("Cid", 40);
        assertTrue(SpringUtil.insertOrUpdate(cid).isSuccess());
        cid.setAge(41);
        assertTrue(SpringUtil.insertOrUpdate(cid).isSuccess());
        assertEquals(Arrays.asList("Anna 31", "Cid 41"), rows());
    }

    @Test
    void formWritesRunTheHooks() {
        // The form has no age, so beforeInsert sets 18 on the entity, and the row becomes "Bob
        // 18".
        Person bob = SpringUtil.<Person, PersonForm>insertForm(form(null, "Bob", null)).get();
        assertEquals(Collections.singletonList("Bob 18"), rows());
        // The logged id equals the stored id, so postInsert sees the entity after its key was
        // assigned.
        assertEquals(Collections.singletonList("inserted Bob as " + jdbc.queryForObject("select id from person", Long.class)), personInterceptor.getLog());

        // The id can come inside the form or as a separate argument. Null form fields leave their
        // columns alone, so age 19 and then name Rob combine into "Rob 19".
        assertTrue(SpringUtil.updateForm(form(bob.getId(), null, 19)).isSuccess());
        assertTrue(SpringUtil.updateForm(bob.getId(), form(null, "Rob", null)).isSuccess());
        assertEquals(Collections.singletonList("Rob 19"), rows());

        // Without an id the form is inserted; with cid's id the second call updates the same row.
        Person cid = SpringUtil.<Person, PersonForm>insertOrUpdateForm(form(null, "Cid", 40)).get();
        assertTrue(SpringUtil.insertOrUpdateForm(form(cid.getId(), null, 41)).isSuccess());
        assertEquals(Arrays.asList("Cid 41", "Rob 19"), rows());
    }

    @Test
    void batchWrites() {
        Person ann = new Person("Ann", 30);
        Person twin = new Person("Twin", 30);
        ann.setId(1L);
        twin.setId(1L);
        // A batch size of 0 is rejected with a message and nothing is written.
        assertEquals("batchSize <= 0", SpringUtil.insertBatch(Arrays.asList(ann, twin), 0).getMessage());
        // Ann and Twin share id 1. With batch size 1, Twin is not written while Ann and Bob are,
        // so success holds 2.
        BatchResult<Person> inserted = SpringUtil.insertBatch(Arrays.asList(ann, twin, new Person("Bob", 20)), 1);
        assertEquals(2, inserted.success().size());
        assertEquals(Arrays.asList("Ann 30", "Bob 20"), rows());

        ann.setAge(31);
        assertEquals(Collections.singletonList(ann), SpringUtil.updateBatch(Collections.singletonList(ann), 10).success());
        assertEquals(Arrays.asList("Ann 31", "Bob 20"), rows());
        // A 300-character name is expected to be refused by the database. It ends up in fail
        // instead of raising an exception.
        Person tooLong = new Person(String.join("", Collections.nCopies(300, "a")), 1);
        tooLong.setId(ann.getId());
        assertEquals(Collections.singletonList(tooLong), SpringUtil.updateBatch(Collections.singletonList(tooLong), 10).fail());

        // The log holds only the delete entry, so beforeDelete ran for deleteBatch, while the
        // batch inserts above left no postInsert entry.
        assertEquals(1, SpringUtil.deleteBatch(Collections.singletonList(ann), 10).success().size());
        assertEquals(Collections.singletonList("Bob 20"), rows());
        assertEquals(Collections.singletonList("deleting Ann"), personInterceptor.getLog());
    }

    @Test
    void batchUpserts() {
        Person ann = stored("Ann", 30);
        Person bob = stored("Bob", 20);
        Person olderAnn = new Person("Ann", 31);
        olderAnn.setId(ann.getId());
        Person cid = new Person("Cid", 40);

        // With the first flag false, Cid has no id and is not inserted.
        ImportBatchResult<Person> skipNew = SpringUtil.saveOrUpdateBatch(Arrays.asList(olderAnn, cid), false, true, 10);
        assertTrue(skipNew.getInsert().isEmpty());
        // Cid is inserted. Ann, whose age changes, and Bob, who is unchanged, both count as
        // updates.
        ImportBatchResult<Person> result = SpringUtil.saveOrUpdateBatch(Arrays.asList(olderAnn, bob, cid), 10);
        assertEquals(Collections.singletonList(cid), result.getInsert());
        assertThat(result.getUpdate()).containsExactlyInAnyOrder(olderAnn, bob);
        assertEquals(Arrays.asList("Ann 31", "Bob 20", "Cid 40"), rows());

        // Form upserts run the insert hook too: Dee has no age and is stored as 18, while Bob's
        // form only changes his age to 21.
        ImportBatchResult<Person> forms = SpringUtil.saveOrUpdateFormBatch(Arrays.asList(form(bob.getId(), null, 21), form(null, "Dee", null)), 10);
        assertEquals(1, forms.getInsert().size());
        assertEquals(1, forms.getUpdate().size());
        assertEquals(Arrays.asList("Ann 31", "Bob 21", "Cid 40", "Dee 18"), rows());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void builtTemplates() {
        // The mapper is a cglib proxy that forwards every call to the real mapper. The builder has
        // to cope with a proxy class and still produce a working Person template; parse must run
        // before getTemplate.
        BaseMapper<Person> cglibMapper = (BaseMapper<Person>) Enhancer.create(Object.class, new Class[]{PersonMapper.class},
                (InvocationHandler) (proxy, method, args) -> method.invoke(personMapper, args));
        RepositoryTemplateBuilder builder = new RepositoryTemplateBuilder(applicationContext, cglibMapper);
        builder.parse();
        RepositoryTemplate template = builder.getTemplate();
        Person ann = new Person("Ann", 30);
        Person bob = new Person("Bob", 20);
        assertEquals(3, template.insertBatch(Arrays.asList(ann, bob, new Person("Cid", 30)), 10).success().size());

        // The wrapper narrows age = 30 to the given entities. Ann and Cid are aged 30, Ann and Bob
        // are given, so only Ann matches.
        Result<QueryWrapper<Person>> wrapper = template.getEntityWrapper(new QueryWrapper<Person>().eq("age", 30), Arrays.asList(ann, bob));
        assertEquals(Collections.singletonList("Ann"), personMapper.selectList(wrapper.get()).stream().map(Person::getName).collect(Collectors.toList()));
    }

    @Test
    void relationIndexesKeyRowsByNameAndAge() {
        // Two identical Ann 30 entries share one name-and-age key, so only one of them is written;
        // with Bob, success holds 2.
        BatchResult<PersonByName> inserted = SpringUtil.insertBatch(Arrays.asList(
                new PersonByName("Ann", 30), new PersonByName("Ann", 30), new PersonByName("Bob", null)), 10);
        assertEquals(2, inserted.success().size());

        PersonByName ann31 = new PersonByName("Ann", 31);
        // Ann 30 and Bob with a null age match existing rows and count as updates. Ann 31 has a
        // new key and is inserted.
        ImportBatchResult<PersonByName> upsert = SpringUtil.saveOrUpdateBatch(Arrays.asList(
                new PersonByName("Ann", 30), new PersonByName("Bob", null), ann31), 10);
        assertEquals(Collections.singletonList(ann31), upsert.getInsert());
        assertEquals(2, upsert.getUpdate().size());
        assertEquals(Arrays.asList("Ann 30", "Ann 31", "Bob -"), rows());
    }

    @Test
    void deletesRunTheHooks() {
        Person ann = stored("Ann", 30);
        Person bob = stored("Bob", 20);
        stored("Cid", 40);
        stored("Locked", 50);

        assertTrue(SpringUtil.delete(Person.class, new QueryWrapper<Person>().eq("name", "Ann")));
        // Ann is already gone, so the log entry reads only "deleting Bob". beforeDelete receives
        // the rows still present, not the ids given.
        assertTrue(SpringUtil.delete(Person.class, Arrays.asList(bob.getId(), ann.getId())));
        // The anonymous ResolveHolder subclass keeps Wrapper<Person> at runtime, so the delete can
        // find the entity type without a class argument.
        assertTrue(SpringUtil.delete(new ResolveHolder<Wrapper<Person>>(new QueryWrapper<Person>().eq("name", "Cid")) {
        }));
        assertEquals(Arrays.asList("deleting Ann", "deleting Bob", "deleting Cid"), personInterceptor.getLog());

        // Deleting the row named Locked reports false and leaves that row in place.
        assertFalse(SpringUtil.delete(Person.class, new QueryWrapper<Person>().eq("name", "Locked")));
        assertEquals(Collections.singletonList("Locked 50"), rows());
    }

    @Test
    void detailQueries() {
        Person ann = stored("Ann", 30);
        stored("Ann", 31);

        // Detail by id returns a PersonVo with the greeting injected. Id 1 is expected to be
        // absent, so that call fails with a message.
        Result<PersonVo> byId = SpringUtil.detail(Person.class, ann.getId());
        assertEquals("Hello, Ann", byId.get().getGreeting());
        Result<PersonVo> missing = SpringUtil.detail(Person.class, 1L);
        assertFalse(missing.isSuccess());
        assertThat(missing.getMessage()).contains("数据库不存在该数据");

        Result<PersonVo> byForm = SpringUtil.detail(condition(31));
        assertTrue(byForm.isSuccess());
        assertEquals(31, byForm.get().getAge());

        // Two rows named Ann make a single-row detail fail with a message instead of picking one.
        Result<PersonVo> twoRows = SpringUtil.detail(Person.class, new QueryWrapper<Person>().eq("name", "Ann"));
        assertFalse(twoRows.isSuccess());
        assertEquals("不止一条记录", twoRows.getMessage());
    }

    @Test
    void listQueriesAndTheirHooks() {
        Person ann = stored("Ann", 30);
        Person bob = stored("Bob", 20);
        stored("Cid", 40);

        // A wrapper list returns vos without a greeting, unlike a detail or a condition list.
        List<PersonVo> byWrapper = SpringUtil.<Person, PersonVo>list(Person.class, new QueryWrapper<Person>().lt("age", 40)).get();
        assertThat(byWrapper).extracting(PersonVo::getName).containsExactly("Ann", "Bob");
        assertNull(byWrapper.get(0).getGreeting());
        assertThat(SpringUtil.<PersonVo>list(Person.class, Arrays.asList(ann.getId(), bob.getId())).get()).hasSize(2);
        assertThat(SpringUtil.<Person, PersonVo>list(new ResolveHolder<Wrapper<Person>>(new QueryWrapper<Person>().eq("name", "Cid")) {
        }).get()).extracting(PersonVo::getName).containsExactly("Cid");

        // A condition list runs injectGreeting; toString shows, e.g., Ann 30 "Hello, Ann".
        List<PersonVo> byForm = SpringUtil.<PersonVo, PersonCondition>list(condition(20, 30)).get();
        assertThat(byForm).extracting(PersonVo::toString).containsExactly("Ann 30 \"Hello, Ann\"", "Bob 20 \"Hello, Bob\"");
        assertTrue(SpringUtil.list(condition()).get().isEmpty());

        // Setting injectGreeting to false on the condition skips the inject hook.
        PersonCondition noGreeting = condition(20);
        noGreeting.setInjectGreeting(false);
        assertNull(SpringUtil.<PersonVo, PersonCondition>list(noGreeting).get().get(0).getGreeting());
    }

    @Test
    void countAndPages() {
        stored("Ann", 30);
        stored("Bob", 20);
        stored("Cid", 40);

        // Ann (30) and Cid (40) are aged at least 30, so the count is 2.
        assertEquals(2, SpringUtil.count(Person.class, new QueryWrapper<Person>().ge("age", 30)));
        assertEquals(1, SpringUtil.count(new ResolveHolder<Wrapper<Person>>(new QueryWrapper<Person>().eq("name", "Bob")) {
        }));

        // Page 1 of size 2 by an empty condition reports a total of 3 and the records Cid then
        // Ann, in the order the condition query yields.
        IPage<PersonVo> byForm = SpringUtil.<PersonVo, PersonCondition>page(new Page<>(1, 2), new PersonCondition()).get();
        assertEquals(3, byForm.getTotal());
        assertThat(byForm.getRecords()).extracting(PersonVo::getName).containsExactly("Cid", "Ann");
        // Sorted by age the rows are Bob 20, Ann 30 and Cid 40, so page 2 of size 2 holds only
        // Cid.
        IPage<PersonVo> byWrapper = SpringUtil.<Person, PersonVo>page(Person.class, new Page<>(2, 2), new QueryWrapper<Person>().orderByAsc("age")).get();
        assertThat(byWrapper.getRecords()).extracting(PersonVo::getName).containsExactly("Cid");
    }
}
