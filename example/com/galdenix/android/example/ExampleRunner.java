/*
 * Serves a one-line HTML page from the test root and launches ExampleActivity under Robolectric
 * with the server's URL. It waits until the activity reports done, then stops the server.
 */
package com.galdenix.android.example;

import android.content.Intent;

import com.galdenix.android.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Runs the example: starts the stand-in server with a page, launches ExampleActivity under
 * Robolectric and lets it print what it got.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        // Written at static/index.html so that it matches the path ExampleActivity appends to the
        // server URL.
        File page = new File(TestSupport.root(), "static/index.html");
        page.getParentFile().mkdirs();
        Files.write(page.toPath(), "<html><body>Hello</body></html>".getBytes(StandardCharsets.UTF_8));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_SERVER, TestSupport.server().getUrl());
        // setup() drives the activity through create, start and resume, so onCreate and the SDK
        // init run here.
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
        TestSupport.await(activity::isDone);
        TestSupport.server().stop();
    }
}
