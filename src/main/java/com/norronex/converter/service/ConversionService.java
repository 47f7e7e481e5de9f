/*
 * Declares how conversion tasks are started by id, by object or in batches, and how they are
 * paused, resumed and recovered.
 */
package com.norronex.converter.service;

import com.norronex.converter.entity.ConversionTask;

import java.util.List;

public interface ConversionService {
    void startTask(String taskId);
    void startTask(ConversionTask task);
    void startBatchTasks(List<ConversionTask> tasks);
    void pauseTask(String taskId);
    void resumeTask(String taskId);
    void recoverTasks();
}
