/*
 * Looks up reading progress rows by book, by user and by day.
 */
package com.norronex.converter.mapper;

import com.norronex.converter.entity.ReadingProgress;
import com.mybatisflex.core.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface ReadingProgressMapper extends BaseMapper<ReadingProgress> {

    @Select("SELECT * FROM reading_progress WHERE book_id = #{bookId} AND user_id = #{userId}")
    ReadingProgress findByBookIdAndUserId(@Param("bookId") Long bookId, @Param("userId") String userId);

    /**
     * Returns the most recently read row for the book that belongs to this user or to no user. An
     * exact user match gets no priority over a row with no user.
     */
    @Select("SELECT * FROM reading_progress WHERE book_id = #{bookId} AND (user_id = #{userId} OR user_id IS NULL) ORDER BY last_read_at DESC LIMIT 1")
    ReadingProgress findByBookId(@Param("bookId") Long bookId, @Param("userId") String userId);

    /**
     * Compares the calendar day of last_read_at, as the database computes it, with the given
     * string.
     */
    @Select("SELECT * FROM reading_progress WHERE DATE(last_read_at) = #{date}")
    List<ReadingProgress> findByDate(@Param("date") String date);
}
