package com.cm.lnwy.baidu;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import static org.junit.Assert.*;
@RunWith(RobolectricTestRunner.class)
public class SanityTest {
  @Test public void runs() { assertEquals("com.cm.lnwy.baidu", RuntimeEnvironment.getApplication().getPackageName()); }
}
