/*
 * Tests how TACStorageService maps configured buckets to instances and how references build paths.
 * getInstance() with no name gives the first configured bucket, and getInstance(name) returns that
 * same instance for it. The exact IllegalArgumentException messages are checked for an unknown
 * bucket and for a config with no buckets at all.
 */
package com.tencent.tac.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TACStorageServiceTest {

    @Test
    public void getInstanceGivesTheDefaultOrTheNamedBucket() throws Exception {
        // No credentials are needed because these tests send no request.
        TestHost.configure(false, "service-first", "service-second");

        TACStorageService first = TACStorageService.getInstance();

        assertEquals("service-first", first.rootReference().getBucket());
        assertSame(first, TACStorageService.getInstance("service-first"));
        assertEquals("service-second", TACStorageService.getInstance("service-second").rootReference().getBucket());
    }

    @Test
    public void getInstanceRefusesAnUnknownBucketAndAConfigWithoutBuckets() throws Exception {
        TestHost.configure(false, "service-known");
        // An unknown bucket name is reported by its missing region, with the message "region is
        // null".
        assertEquals("region is null", assertThrows(IllegalArgumentException.class,
                () -> TACStorageService.getInstance("service-unknown")).getMessage());

        // With no bucket names, TestHost leaves the "bucket" key out of the config, which
        // getInstance() reports as "bucket is null".
        TestHost.configure(false);
        assertEquals("bucket is null", assertThrows(IllegalArgumentException.class,
                TACStorageService::getInstance).getMessage());
    }

    @Test
    public void referencesWalkThePath() throws Exception {
        TestHost.configure(false, "service-references");
        TACStorageReference root = TACStorageService.getInstance().rootReference();

        // "a/b" from the root gives path "/a/b"; the name is its last segment, and parent() drops
        // that segment. The root has no parent.
        TACStorageReference child = root.child("a/b");

        assertEquals("/a/b", child.getPath());
        assertEquals("b", child.getName());
        assertEquals("/a", child.parent().getPath());
        assertNull(root.parent());
        assertEquals("c.txt", TACStorageService.getInstance().referenceWithPath("/a/c.txt").getName());
        assertEquals("service-references", child.getBucket());
        assertEquals("ap-guangzhou", child.getRegion());
    }
}
