/*
 * Checks that every AI endpoint refuses work when no AI key is set. Each of five task types is
 * posted under the same task id and must not answer with a 2xx status. Afterwards the task list
 * for that id must be empty, which shows that a refusal records no task.
 */
package com.norronex.converter;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;

/** Job 36, refusal branch: with no AI key configured, no AI task runs or is recorded. */
class AiTaskRefusalTest extends ApiTestBase {

    @Autowired
    private TestRestTemplate http;

    @Test
    void aiTasksAreRefusedWithoutAKey() {
        for (String task : new String[] {"ocr-correct", "optimize-layout", "translate", "summary", "generate-toc"}) {
            var response = http.postForEntity("/api/ai/" + task,
                    Map.of("taskId", "no-key-task", "targetLanguage", "en"), String.class);
            assertThat(response.getStatusCode().is2xxSuccessful()).as(task).isFalse();
        }
        Map<?, ?> tasks = http.getForObject("/api/ai/tasks/no-key-task", Map.class);
        assertThat((java.util.List<?>) tasks.get("data")).isEmpty();
    }
}
