/*
 * Lists bookmarks per book and adds an explicit insert to the generic BaseMapper methods.
 */
package com.norronex.converter.mapper;

import com.norronex.converter.entity.Bookmark;
import com.mybatisflex.core.BaseMapper;

import java.util.List;

import org.apache.ibatis.annotations.Insert;
import org.apache.ibatis.annotations.Mapper;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.annotations.Select;

@Mapper
public interface BookmarkMapper extends BaseMapper<Bookmark> {

    /**
     * Newest bookmarks come first.
     */
    @Select("SELECT * FROM bookmarks WHERE book_id = #{bookId} ORDER BY created_at DESC")
    List<Bookmark> findByBookId(@Param("bookId") Long bookId);

    /**
     * The caller must set the id, because it is inserted as given and no generated key is read
     * back.
     */
    @Insert("INSERT INTO bookmarks (id, book_id, user_id, title, position, cfi, page, created_at) " +
            "VALUES (#{id}, #{bookId}, #{userId}, #{title}, #{position}, #{cfi}, #{page}, #{createdAt})")
    @Options(useGeneratedKeys = false)
    int insertBookmark(Bookmark bookmark);
}
