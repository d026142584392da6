/*
 * Checks that InterceptorCache picks hook methods off an @Interceptor class by their names,
 * returns the before-insert hooks in the order the annotation's insertOrder gives, yields no
 * delete hooks when delete is false, and finds no hooks when asked about the entity class itself.
 */
package com.ly.mybatis.mapperservice.service.core;

import com.ly.mybatis.mapperservice.annotation.Interceptor;
import com.ly.mybatis.mapperservice.example.Person;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;

class InterceptorCacheTest {

    /**
     * The insertOrder values set the order the test expects back, and delete = false is what keeps
     * postDelete out of the delete hooks.
     */
    @Interceptor(value = Person.class, insertOrder = {"beforeINSERTName", "beforeInsertAge"}, delete = false)
    public static class Hooks {
        public void beforeInsertAge() {
        }

        public void beforeINSERTName() {
        }

        // The test expects this capital-B name not to count as a before-insert hook, while
        // beforeINSERTName does count despite its upper-case INSERT.
        public void BeforeInsertIgnored() {
        }

        public void postDelete() {
        }

        public void fillInjected() {
        }
    }

    @Test
    void hooksAreFoundByPrefixAndPatternAndSortedByOrder() {
        InterceptorCache cache = InterceptorCache.getInstance();
        // The result follows insertOrder, not declaration order, so beforeINSERTName comes before
        // beforeInsertAge.
        assertThat(cache.getBeforeInserts(Hooks.class)).extracting(Method::getName)
                .containsExactly("beforeINSERTName", "beforeInsertAge");
        assertThat(cache.getPostDeletes(Hooks.class)).isEmpty();
        assertThat(cache.getInjects(Hooks.class)).extracting(Method::getName).containsExactly("fillInjected");
        assertThat(cache.getBeforeInserts(Person.class)).isEmpty();
        assertThat(cache.getInjects(Person.class)).isEmpty();
    }
}
