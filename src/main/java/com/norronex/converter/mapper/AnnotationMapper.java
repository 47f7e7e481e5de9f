/*
 * Lists annotations per book and adds an explicit insert to the generic BaseMapper methods.
 */
package com.norronex.converter.mapper;

import com.norronex.converter.entity.Annotation;
import com.mybatisflex.core.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface AnnotationMapper extends BaseMapper<Annotation> {

    /**
     * Newest annotations come first.
     */
    @Select("SELECT * FROM annotations WHERE book_id = #{bookId} ORDER BY created_at DESC")
    List<Annotation> findByBookId(@Param("bookId") Long bookId);

    /**
     * The id is taken from the object in the column list, and useGeneratedKeys = false means no
     * key is read back, so the caller must set the id before inserting.
     */
    @Insert("INSERT INTO annotations (id, book_id, user_id, type, content, highlight_color, " +
            "position_start, position_end, cfi_start, cfi_end, page, note, created_at) " +
            "VALUES (#{id}, #{bookId}, #{userId}, #{type}, #{content}, #{highlightColor}, " +
            "#{positionStart}, #{positionEnd}, #{cfiStart}, #{cfiEnd}, #{page}, #{note}, #{createdAt})")
    @Options(useGeneratedKeys = false)
    int insertAnnotation(Annotation annotation);
}
