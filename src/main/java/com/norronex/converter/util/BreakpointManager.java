/*
 * Keeps a state string and a pause flag per task id in two concurrent in-memory maps, so they last
 * only as long as this component instance. State and pausing are independent: saving or removing
 * state leaves the pause flag alone, and the reverse.
 */
package com.norronex.converter.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

/**
 * 断点续传管理器 (内存版，无Redis依赖)
 */
@Slf4j
@Component
public class BreakpointManager {

    private static final String TASK_STATE_KEY = "task:state:";

    private final Map<String, String> localStateStore = new ConcurrentHashMap<>();
    /**
     * Only true is ever stored here; resuming deletes the entry instead of writing false, and
     * isPaused treats a missing id as not paused.
     */
    private final Map<String, Boolean> localPausedStore = new ConcurrentHashMap<>();

    /**
     * 保存任务状态
     */
    public void saveTaskState(String taskId, String state) {
        log.info("Saving task state in memory: {}", taskId);
        localStateStore.put(taskId, state);
    }

    /**
     * 获取任务状态
     */
    public String getTaskState(String taskId) {
        return localStateStore.get(taskId);
    }

    /**
     * 删除任务状态
     */
    public void removeTaskState(String taskId) {
        localStateStore.remove(taskId);
    }

    /**
     * 暂停任务
     */
    public void pauseTask(String taskId) {
        log.info("Pausing task in memory: {}", taskId);
        localPausedStore.put(taskId, true);
    }

    /**
     * 检查任务是否暂停
     */
    public boolean isPaused(String taskId) {
        return localPausedStore.getOrDefault(taskId, false);
    }

    /**
     * 恢复任务
     */
    public void resumeTask(String taskId) {
        localPausedStore.remove(taskId);
    }
}
