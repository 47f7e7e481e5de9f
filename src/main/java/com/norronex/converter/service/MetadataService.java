/*
 * Adds metadata lookup and upsert keyed by task id to the generic MyBatis-Flex service.
 */
package com.norronex.converter.service;

import com.norronex.converter.entity.Metadata;
import com.mybatisflex.core.service.IService;

public interface MetadataService extends IService<Metadata> {
    Metadata getByTaskId(String taskId);
    void saveOrUpdateMetadata(Metadata metadata);
}
