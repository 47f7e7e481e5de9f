/*
 * Persists conversion task rows through the MyBatis-Flex generic service and publishes each
 * progress or status change to a message topic keyed by task id. Pause, resume and delete change
 * the database row first and then the task's state in BreakpointManager. A publishing failure is
 * logged and swallowed, so the database write stands even when no subscriber is told.
 */
package com.norronex.converter.service.impl;

import com.norronex.converter.entity.ConversionTask;
import com.norronex.converter.entity.table.ConversionTaskTableDef;
import com.norronex.converter.mapper.ConversionTaskMapper;
import com.norronex.converter.service.TaskService;
import com.norronex.converter.util.BreakpointManager;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.spring.service.impl.ServiceImpl;

import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.stereotype.Service;

@Service
public class TaskServiceImpl extends ServiceImpl<ConversionTaskMapper, ConversionTask> implements TaskService {

    private static final Logger log = LoggerFactory.getLogger(TaskServiceImpl.class);

    private final SimpMessagingTemplate messagingTemplate;
    private final BreakpointManager breakpointManager;

    public TaskServiceImpl(SimpMessagingTemplate messagingTemplate, BreakpointManager breakpointManager) {
        this.messagingTemplate = messagingTemplate;
        this.breakpointManager = breakpointManager;
    }

    @Override
    public void createTask(ConversionTask task) {
        save(task);
    }

    /**
     * Writes an entity holding only the id, progress and timestamp, then sends the bare integer on
     * /topic/progress/{taskId}. The database write is not undone if sending fails.
     */
    @Override
    public void updateProgress(String taskId, int progress) {
        ConversionTask task = new ConversionTask();
        task.setId(taskId);
        task.setProgress(progress);
        task.setUpdateTime(LocalDateTime.now());
        updateById(task);
        
        try {
            messagingTemplate.convertAndSend("/topic/progress/" + taskId, progress);
        } catch (Exception e) {
            log.warn("Failed to send progress update via WebSocket: {}", e.getMessage());
        }
    }

    /**
     * Loads the row so that the update carries its other fields, and falls back to an entity
     * holding only the id when no row exists. A null failReason is written as well, which is what
     * pause and resume pass. The message re-reads the row to add savePath and progress, so those
     * keys are absent for an unknown id.
     */
    @Override
    public void updateStatus(String taskId, String status, String failReason) {
        ConversionTask task = getById(taskId);
        if (task == null) {
            task = new ConversionTask();
            task.setId(taskId);
        }
        task.setStatus(status);
        task.setFailReason(failReason);
        task.setUpdateTime(LocalDateTime.now());
        updateById(task);
        
        try {
            Map<String, Object> statusInfo = new HashMap<>();
            statusInfo.put("taskId", taskId);
            statusInfo.put("status", status);
            statusInfo.put("failReason", failReason);
            
            ConversionTask latestTask = getById(taskId);
            if (latestTask != null) {
                statusInfo.put("savePath", latestTask.getSavePath());
                statusInfo.put("progress", latestTask.getProgress());
            }
            
            messagingTemplate.convertAndSend("/topic/status/" + taskId, statusInfo);
        } catch (Exception e) {
            log.warn("Failed to send status update via WebSocket: {}", e.getMessage());
        }
    }

    /**
     * All three filters are joined with AND on the one query.
     */
    @Override
    public List<ConversionTask> searchTasks(String userId, String fileName, String status) {
        QueryWrapper query = QueryWrapper.create()
                .where(ConversionTaskTableDef.CONVERSION_TASK.USER_ID.eq(userId))
                .and(ConversionTaskTableDef.CONVERSION_TASK.FILE_NAME.like(fileName))
                .and(ConversionTaskTableDef.CONVERSION_TASK.STATUS.eq(status));
        return list(query);
    }

    /**
     * The row is removed before the breakpoint state, so an exception from removeById leaves that
     * state in place.
     */
    @Override
    public void deleteTask(String taskId) {
        removeById(taskId);
        breakpointManager.removeTaskState(taskId);
    }

    /**
     * PAUSED is stored and broadcast before BreakpointManager is told, so subscribers can see the
     * new status before the pause is registered there. resumeTask follows the same order with
     * PROCESSING.
     */
    @Override
    public void pauseTask(String taskId) {
        updateStatus(taskId, "PAUSED", null);
        breakpointManager.pauseTask(taskId);
    }

    @Override
    public void resumeTask(String taskId) {
        updateStatus(taskId, "PROCESSING", null);
        breakpointManager.resumeTask(taskId);
    }
}
