/*
 * Declares task persistence on top of the generic MyBatis-Flex service: creating tasks, setting
 * progress, setting status with a failure reason, searching by user, file name and status, and
 * deleting, pausing and resuming tasks.
 */
package com.norronex.converter.service;

import com.norronex.converter.entity.ConversionTask;
import com.mybatisflex.core.service.IService;

import java.util.List;

public interface TaskService extends IService<ConversionTask> {
    void createTask(ConversionTask task);
    void updateProgress(String taskId, int progress);
    void updateStatus(String taskId, String status, String failReason);
    List<ConversionTask> searchTasks(String userId, String fileName, String status);
    void deleteTask(String taskId);
    void pauseTask(String taskId);
    void resumeTask(String taskId);
}
