/*
 * Searches, filters and counts library_book rows. The inherited BaseMapper methods handle lookups
 * and updates by id, such as those the rename service uses.
 */
package com.norronex.converter.mapper;

import com.norronex.converter.entity.LibraryBook;
import com.mybatisflex.core.BaseMapper;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface LibraryBookMapper extends BaseMapper<LibraryBook> {

    /**
     * Matches the keyword anywhere in the title or author through || concatenation. A % or _
     * inside the keyword acts as a LIKE wildcard.
     */
    @Select("SELECT * FROM library_book WHERE title LIKE '%' || #{keyword} || '%' OR author LIKE '%' || #{keyword} || '%'")
    List<LibraryBook> searchByKeyword(@Param("keyword") String keyword);

    @Select("SELECT * FROM library_book WHERE category_id = #{categoryId}")
    List<LibraryBook> findByCategoryId(@Param("categoryId") Long categoryId);

    @Select("SELECT * FROM library_book WHERE format = #{format}")
    List<LibraryBook> findByFormat(@Param("format") String format);

    @Select("SELECT * FROM library_book WHERE reading_status = #{status}")
    List<LibraryBook> findByReadingStatus(@Param("status") String status);

    /**
     * Returns one map per distinct format with its row count; rows with a null format form a
     * single group.
     */
    @Select("SELECT format, COUNT(*) as count FROM library_book GROUP BY format")
    List<Map<String, Object>> countByFormat();

    @Select("SELECT reading_status, COUNT(*) as count FROM library_book GROUP BY reading_status")
    List<Map<String, Object>> countByReadingStatus();
}
