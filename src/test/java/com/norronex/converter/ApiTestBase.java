/*
 * Starts the whole application on a random port, pointed at a SQLite file and an upload folder
 * inside one temporary directory, and exposes MockMvc for requests. Every subclass shares that
 * directory and that database, so no test may expect them to start empty.
 */
package com.norronex.converter;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

/**
 * The started application on a temporary SQLite file and upload folder, shared by the API tests.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@AutoConfigureMockMvc
public abstract class ApiTestBase {

    protected static final Path WORK_DIR;

    static {
        try {
            // Created once, when the class loads, before Spring reads the properties below, so
            // both paths refer to the same folder.
            WORK_DIR = Files.createTempDirectory("converter-test");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Autowired
    protected MockMvc mvc;

    @DynamicPropertySource
    static void properties(DynamicPropertyRegistry registry) {
        // Overrides the datasource URL and the upload dir before the context starts; SQLite
        // creates the database file on its first connection.
        registry.add("spring.datasource.url", () -> "jdbc:sqlite:" + WORK_DIR.resolve("test.db"));
        registry.add("file.upload-dir", () -> WORK_DIR.resolve("uploads").toString());
    }
}
