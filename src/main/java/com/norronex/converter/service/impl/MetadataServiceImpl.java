/*
 * Looks up metadata by task id through a MyBatis-Flex query and upserts on that key. A row that
 * already exists for the task is overwritten under its stored id; otherwise a new row is inserted.
 */
package com.norronex.converter.service.impl;

import com.norronex.converter.entity.Metadata;
import com.norronex.converter.entity.table.MetadataTableDef;
import com.norronex.converter.mapper.MetadataMapper;
import com.norronex.converter.service.MetadataService;
import com.mybatisflex.core.query.QueryWrapper;
import com.mybatisflex.spring.service.impl.ServiceImpl;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class MetadataServiceImpl extends ServiceImpl<MetadataMapper, Metadata> implements MetadataService {

    @Override
    public Metadata getByTaskId(String taskId) {
        // getOne yields null when no row matches, and saveOrUpdateMetadata relies on that to
        // choose insert over update.
        return getOne(QueryWrapper.create().where(MetadataTableDef.METADATA.TASK_ID.eq(taskId)));
    }

    @Override
    public void saveOrUpdateMetadata(Metadata metadata) {
        Metadata existing = getByTaskId(metadata.getTaskId());
        if (existing != null) {
            // Copying the stored id onto the incoming object makes updateById overwrite that row,
            // whatever id the caller supplied.
            metadata.setId(existing.getId());
            updateById(metadata);
        } else {
            // On insert a caller-given id is kept, and only a null or empty one is replaced by a
            // random UUID string.
            if (metadata.getId() == null || metadata.getId().isEmpty()) {
                metadata.setId(UUID.randomUUID().toString());
            }
            save(metadata);
        }
    }
}
