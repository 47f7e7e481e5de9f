/*
 * Forwards chat completion requests to one of two AI providers chosen by the request and returns
 * the provider's JSON reply unchanged. The chat handler validates the messages, picks key, base
 * URL and default model for the provider, builds a new body from a fixed set of fields, and posts
 * it with a bearer token through a RestTemplate that has its own timeouts. Configuration problems
 * and upstream failures come back as an error object with message and type fields, and a separate
 * endpoint reports which provider keys are set.
 */
package com.norronex.converter.controller;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * AI API 代理控制器
 * 将聊天请求转发到所选的 AI 提供商
 */
@RestController
@RequestMapping("/api/ai-proxy")
public class AiProxyController {

    // 从配置文件读取 API Key
    @Value("${ai.siliconflow.api-key:}")
    private String siliconflowApiKey;

    @Value("${ai.deepseek.api-key:}")
    private String deepseekApiKey;

    /**
     * The path /v1/chat/completions is appended to these bases, so a configured base must leave
     * out the /v1 part and any trailing slash.
     */
    @Value("${ai.siliconflow.api-base:https://api.siliconflow.cn}") private String siliconflowApiBase;
    @Value("${ai.deepseek.api-base:https://api.deepseek.com}") private String deepseekApiBase;

    private final RestTemplate restTemplate;

    public AiProxyController() {
        // 配置 RestTemplate 超时时间
        SimpleClientHttpRequestFactory factory = new SimpleClientHttpRequestFactory();
        factory.setConnectTimeout(10000); // 10 秒连接超时
        factory.setReadTimeout(60000); // 60 秒读取超时
        this.restTemplate = new RestTemplate(factory);
    }

    /**
     * 代理 AI API 调用
     *
     * @param request 请求参数
     * @return AI API 响应
     */
    @PostMapping("/chat")
    public ResponseEntity<?> chat(@RequestBody Map<String, Object> request) {
        // An explicit JSON null provider comes back as null instead of the default and ends in the
        // unsupported-provider reply.
        String provider = (String) request.getOrDefault("provider", "siliconflow");
        // A missing, empty or null model gets a per-provider default below.
        String model = (String) request.get("model");
        // The cast does not check element types; whatever list arrived is forwarded to the
        // provider as is.
        @SuppressWarnings("unchecked")
        List<Map<String, String>> messages = (List<Map<String, String>>) request.get("messages");

        // Checked before the provider, so an empty message list gets 400 even when the provider is
        // unknown.
        if (messages == null || messages.isEmpty()) {
            return ResponseEntity.badRequest().body(Map.of("error", "消息不能为空"));
        }

        // 根据提供商选择 API 端点和 Key
        String apiKey;
        String apiBase;
        String endpoint;

        if ("siliconflow".equals(provider)) {
            apiKey = siliconflowApiKey;
            apiBase = siliconflowApiBase;
            endpoint = "/v1/chat/completions";
            if (model == null || model.isEmpty()) {
                model = "Qwen/Qwen2.5-7B-Instruct";
            }
        } else if ("deepseek".equals(provider)) {
            apiKey = deepseekApiKey;
            apiBase = deepseekApiBase;
            endpoint = "/v1/chat/completions";
            if (model == null || model.isEmpty()) {
                model = "deepseek-chat";
            }
        } else {
            return ResponseEntity.badRequest().body(Map.of("error", "不支持的 AI 提供商"));
        }

        // 检查 API Key
        if (apiKey == null || apiKey.isBlank()) {
            // Answers 401 with the same nested error shape that the catch block uses, without
            // contacting the provider.
            Map<String, Object> error = new HashMap<>();
            error.put("error", Map.of(
                    "message", "AI API Key 未配置。请在后端配置文件（application.yml）中设置 ai.siliconflow.api-key 或 ai.deepseek.api-key",
                    "type", "configuration_error"
            ));
            return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(error);
        }

        // 构建请求体
        Map<String, Object> body = new HashMap<>();
        body.put("model", model);
        body.put("messages", messages);
        // Only model, messages, temperature and max_tokens are forwarded; other client fields are
        // dropped, and these two values pass through with whatever JSON type the client sent.
        body.put("temperature", request.getOrDefault("temperature", 0.7));
        body.put("max_tokens", request.getOrDefault("max_tokens", 4096));

        // 构建请求头
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        headers.set("Authorization", "Bearer " + apiKey);
        headers.set("Accept", "application/json");

        HttpEntity<Map<String, Object>> entity = new HttpEntity<>(body, headers);

        try {
            // 转发请求到 AI API
            String url = apiBase + endpoint;
            // With the default error handler, a non-2xx reply, for example a 429 from the
            // provider, throws and becomes the 500 below; a success body is returned as raw text
            // under a JSON content type without being parsed.
            ResponseEntity<String> response = restTemplate.exchange(
                    url,
                    HttpMethod.POST,
                    entity,
                    String.class
            );

            // 返回响应
            return ResponseEntity.ok()
                    .contentType(MediaType.APPLICATION_JSON)
                    .body(response.getBody());

        } catch (Exception e) {
            Map<String, Object> error = new HashMap<>();
            error.put("error", Map.of(
                    "message", "AI 服务调用失败: " + e.getMessage(),
                    "type", "api_error"
            ));
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(error);
        }
    }

    /**
     * 获取 AI 服务状态
     */
    @GetMapping("/status")
    public ResponseEntity<?> status() {
        // Reports only whether each key is non-blank, never the key values.
        Map<String, Object> status = new HashMap<>();
        status.put("siliconflow_configured", siliconflowApiKey != null && !siliconflowApiKey.isBlank());
        status.put("deepseek_configured", deepseekApiKey != null && !deepseekApiKey.isBlank());
        return ResponseEntity.ok(status);
    }
}
