/*
 * Exposes AI document features over HTTP under /api/ai and records each request as an AiTask row.
 * Each POST handler runs the same sequence: it checks that an API key is configured, reads its
 * fields from the untyped request map, inserts a task in the processing state with the serialized
 * request, builds a result map through a private helper, then updates the same task object to
 * completed with the serialized result. An exception thrown after the key check and field reads
 * marks the task failed, logs the cause and returns a generic error result instead. The GET
 * endpoint lists the recorded tasks for one convert task id.
 */
package com.norronex.converter.controller;

import com.norronex.converter.entity.AiTask;
import com.norronex.converter.mapper.AiTaskMapper;
import com.norronex.converter.util.Result;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

@RestController
@RequestMapping("/api/ai")
public class AiController {

    private static final Logger log = LoggerFactory.getLogger(AiController.class);

    /**
     * Persists task rows: each POST inserts once and then updates the same AiTask object, and the
     * GET endpoint reads by convert task id.
     */
    @Autowired
    private AiTaskMapper aiTaskMapper;

    private final RestTemplate restTemplate = new RestTemplate();

    /**
     * Turns the request and result maps into the strings kept as the task's input and output data;
     * its checked Jackson exceptions are caught by the handlers' catch blocks.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();

    private static final String SILICONFLOW_API_BASE = "https://api.siliconflow.cn/v1";

    /**
     * The empty default after the colon lets the application start without the property; an empty
     * or blank value then makes every POST handler fail in ensureApiKeyConfigured.
     */
    @Value("${ai.siliconflow.api-key:}")
    private String apiKey;

    @PostMapping("/ocr-correct")
    public Result<?> ocrCorrect(@RequestBody Map<String, Object> request) {
        // Runs before the try, so a missing key throws out of the handler without writing any task
        // row and without the Result error wrapper.
        ensureApiKeyConfigured();
        // An absent taskId yields null, which is stored as is; a non-string value such as a JSON
        // number throws ClassCastException here, also outside the try.
        String taskId = (String) request.get("taskId");
        // The default applies only when the key is absent: an explicit JSON null returns null, and
        // a non-object value such as a string fails this cast.
        Map<String, Object> options = (Map<String, Object>) request.getOrDefault("options", new HashMap<>());

        AiTask aiTask = new AiTask();
        aiTask.setConvertTaskId(taskId);
        aiTask.setFeatureType("ocr_correct");
        // Status moves from processing to completed or failed; createdAt is set before the insert
        // and completedAt only on success.
        aiTask.setStatus("processing");
        aiTask.setCreatedAt(LocalDateTime.now());

        try {
            // Serialization happens before the insert, so the stored row carries the full raw
            // request, including fields this handler does not read.
            aiTask.setInputData(objectMapper.writeValueAsString(request));
            // Inserting before the work leaves a processing row in place while the result is
            // built; the later update writes through that same task object.
            aiTaskMapper.insert(aiTask);

            Map<String, Object> result = performOcrCorrection(options);

            aiTask.setStatus("completed");
            aiTask.setOutputData(objectMapper.writeValueAsString(result));
            aiTask.setCompletedAt(LocalDateTime.now());
            aiTaskMapper.update(aiTask);

            return Result.success(result);
        } catch (Exception e) {
            // Passing the exception as the last argument, after one placeholder for the feature
            // type, makes SLF4J log its stack trace.
            log.error("AI task {} failed", aiTask.getFeatureType(), e);
            aiTask.setStatus("failed");
            // Only this fixed message is stored on the row; the exception details go to the log,
            // not to the database or the client.
            aiTask.setErrorMessage("处理失败，请查看服务端日志");
            aiTaskMapper.update(aiTask);
            return Result.error(500, "AI 任务处理失败，请稍后重试");
        }
    }

    /**
     * Same task flow as ocrCorrect with feature type optimize_layout; only the options map reaches
     * the helper.
     */
    @PostMapping("/optimize-layout")
    public Result<?> optimizeLayout(@RequestBody Map<String, Object> request) {
        ensureApiKeyConfigured();
        String taskId = (String) request.get("taskId");
        Map<String, Object> options = (Map<String, Object>) request.getOrDefault("options", new HashMap<>());

        AiTask aiTask = new AiTask();
        aiTask.setConvertTaskId(taskId);
        aiTask.setFeatureType("optimize_layout");
        aiTask.setStatus("processing");
        aiTask.setCreatedAt(LocalDateTime.now());

        try {
            aiTask.setInputData(objectMapper.writeValueAsString(request));
            aiTaskMapper.insert(aiTask);

            Map<String, Object> result = performLayoutOptimization(options);

            aiTask.setStatus("completed");
            aiTask.setOutputData(objectMapper.writeValueAsString(result));
            aiTask.setCompletedAt(LocalDateTime.now());
            aiTaskMapper.update(aiTask);

            return Result.success(result);
        } catch (Exception e) {
            log.error("AI task {} failed", aiTask.getFeatureType(), e);
            aiTask.setStatus("failed");
            aiTask.setErrorMessage("处理失败，请查看服务端日志");
            aiTaskMapper.update(aiTask);
            return Result.error(500, "AI 任务处理失败，请稍后重试");
        }
    }

    /**
     * Same task flow as ocrCorrect with feature type translate, but the language and provider
     * fields are read one by one instead of as an options map.
     */
    @PostMapping("/translate")
    public Result<?> translate(@RequestBody Map<String, Object> request) {
        ensureApiKeyConfigured();
        String taskId = (String) request.get("taskId");
        // sourceLanguage falls back to auto and provider to siliconflow; targetLanguage has no
        // default and stays null when omitted.
        String sourceLanguage = (String) request.getOrDefault("sourceLanguage", "auto");
        String targetLanguage = (String) request.get("targetLanguage");
        String provider = (String) request.getOrDefault("provider", "siliconflow");

        AiTask aiTask = new AiTask();
        aiTask.setConvertTaskId(taskId);
        aiTask.setFeatureType("translate");
        aiTask.setStatus("processing");
        aiTask.setCreatedAt(LocalDateTime.now());

        try {
            aiTask.setInputData(objectMapper.writeValueAsString(request));
            aiTaskMapper.insert(aiTask);

            Map<String, Object> result = performTranslation(sourceLanguage, targetLanguage, provider);

            aiTask.setStatus("completed");
            aiTask.setOutputData(objectMapper.writeValueAsString(result));
            aiTask.setCompletedAt(LocalDateTime.now());
            aiTaskMapper.update(aiTask);

            return Result.success(result);
        } catch (Exception e) {
            log.error("AI task {} failed", aiTask.getFeatureType(), e);
            aiTask.setStatus("failed");
            aiTask.setErrorMessage("处理失败，请查看服务端日志");
            aiTaskMapper.update(aiTask);
            return Result.error(500, "AI 任务处理失败，请稍后重试");
        }
    }

    /**
     * Same task flow as ocrCorrect with feature type summary.
     */
    @PostMapping("/summary")
    public Result<?> summary(@RequestBody Map<String, Object> request) {
        ensureApiKeyConfigured();
        String taskId = (String) request.get("taskId");
        String summaryType = (String) request.getOrDefault("summaryType", "full");
        // With no maxLength the default 500 is used; a JSON integer such as 300 arrives as Integer
        // and passes the cast, while 300.5 arrives as Double and throws ClassCastException before
        // the try.
        Integer maxLength = (Integer) request.getOrDefault("maxLength", 500);

        AiTask aiTask = new AiTask();
        aiTask.setConvertTaskId(taskId);
        aiTask.setFeatureType("summary");
        aiTask.setStatus("processing");
        aiTask.setCreatedAt(LocalDateTime.now());

        try {
            aiTask.setInputData(objectMapper.writeValueAsString(request));
            aiTaskMapper.insert(aiTask);

            Map<String, Object> result = generateSummary(summaryType, maxLength);

            aiTask.setStatus("completed");
            aiTask.setOutputData(objectMapper.writeValueAsString(result));
            aiTask.setCompletedAt(LocalDateTime.now());
            aiTaskMapper.update(aiTask);

            return Result.success(result);
        } catch (Exception e) {
            log.error("AI task {} failed", aiTask.getFeatureType(), e);
            aiTask.setStatus("failed");
            aiTask.setErrorMessage("处理失败，请查看服务端日志");
            aiTaskMapper.update(aiTask);
            return Result.error(500, "AI 任务处理失败，请稍后重试");
        }
    }

    /**
     * Same task flow as ocrCorrect with feature type generate_toc.
     */
    @PostMapping("/generate-toc")
    public Result<?> generateToc(@RequestBody Map<String, Object> request) {
        ensureApiKeyConfigured();
        String taskId = (String) request.get("taskId");
        // If the client sends options as null, the helper's getOrDefault call throws
        // NullPointerException inside the try, so the task is recorded as failed.
        Map<String, Object> options = (Map<String, Object>) request.getOrDefault("options", new HashMap<>());

        AiTask aiTask = new AiTask();
        aiTask.setConvertTaskId(taskId);
        aiTask.setFeatureType("generate_toc");
        aiTask.setStatus("processing");
        aiTask.setCreatedAt(LocalDateTime.now());

        try {
            aiTask.setInputData(objectMapper.writeValueAsString(request));
            aiTaskMapper.insert(aiTask);

            Map<String, Object> result = generateTableOfContents(options);

            aiTask.setStatus("completed");
            aiTask.setOutputData(objectMapper.writeValueAsString(result));
            aiTask.setCompletedAt(LocalDateTime.now());
            aiTaskMapper.update(aiTask);

            return Result.success(result);
        } catch (Exception e) {
            log.error("AI task {} failed", aiTask.getFeatureType(), e);
            aiTask.setStatus("failed");
            aiTask.setErrorMessage("处理失败，请查看服务端日志");
            aiTaskMapper.update(aiTask);
            return Result.error(500, "AI 任务处理失败，请稍后重试");
        }
    }

    /**
     * Read-only lookup that skips the API key check and creates no task row; it returns whatever
     * list the mapper finds for the given convert task id.
     */
    @GetMapping("/tasks/{taskId}")
    public Result<?> getAiTasks(@PathVariable String taskId) {
        List<AiTask> tasks = aiTaskMapper.findByConvertTaskId(taskId);
        return Result.success(tasks);
    }

    /**
     * Builds the OCR result from constant values: an empty corrections list and statistics with
     * zero segments, zero corrections and 0.95 average confidence.
     */
    private Map<String, Object> performOcrCorrection(Map<String, Object> options) {
        Map<String, Object> result = new HashMap<>();
        result.put("corrections", new ArrayList<>());
        result.put("statistics", Map.of(
            "totalSegments", 0,
            "correctedCount", 0,
            "averageConfidence", 0.95
        ));
        return result;
    }

    /**
     * Reports optimized as true with a fixed list of two change descriptions.
     */
    private Map<String, Object> performLayoutOptimization(Map<String, Object> options) {
        Map<String, Object> result = new HashMap<>();
        result.put("optimized", true);
        result.put("changes", List.of("段落间距优化", "标题层级规范化"));
        return result;
    }

    /**
     * Echoes the three arguments beside translated set to true; a HashMap is used, so a null
     * targetLanguage is kept as a null entry, which Map.of would reject.
     */
    private Map<String, Object> performTranslation(String sourceLanguage, String targetLanguage, String provider) {
        Map<String, Object> result = new HashMap<>();
        result.put("translated", true);
        result.put("sourceLanguage", sourceLanguage);
        result.put("targetLanguage", targetLanguage);
        result.put("provider", provider);
        return result;
    }

    /**
     * Returns a fixed summary text, three fixed keywords and an empty chapter list.
     */
    private Map<String, Object> generateSummary(String summaryType, Integer maxLength) {
        Map<String, Object> result = new HashMap<>();
        result.put("fullSummary", "文档摘要内容");
        result.put("keywords", List.of("关键词1", "关键词2", "关键词3"));
        result.put("chapterSummaries", new ArrayList<>());
        return result;
    }

    private Map<String, Object> generateTableOfContents(Map<String, Object> options) {
        Map<String, Object> result = new HashMap<>();
        result.put("entries", new ArrayList<>());
        // maxDepth is copied from the options unchanged, whatever JSON type the client sent, and
        // defaults to 3 only when the key is absent.
        result.put("maxDepth", options.getOrDefault("maxDepth", 3));
        return result;
    }

    /**
     * Guards all five POST handlers; the IllegalStateException carries a fixed message and is not
     * caught anywhere in this class.
     */
    private void ensureApiKeyConfigured() {
        if (apiKey == null || apiKey.isBlank()) {
            throw new IllegalStateException("AI 服务未配置 API Key");
        }
    }
}
