/*
 * Adds two queries on ai_task to the generic CRUD inherited from the MyBatis-Flex BaseMapper:
 * tasks by their convert task id and tasks by feature type.
 */
package com.norronex.converter.mapper;

import com.norronex.converter.entity.AiTask;
import com.mybatisflex.core.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface AiTaskMapper extends BaseMapper<AiTask> {

    @Select("SELECT * FROM ai_task WHERE convert_task_id = #{taskId}")
    List<AiTask> findByConvertTaskId(@Param("taskId") String taskId);

    @Select("SELECT * FROM ai_task WHERE feature_type = #{featureType}")
    List<AiTask> findByFeatureType(@Param("featureType") String featureType);
}
