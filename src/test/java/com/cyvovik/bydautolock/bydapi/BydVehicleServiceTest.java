/*
 * Drives BydVehicleService end to end against a CloudStub that is reached over HTTP. Each test
 * starts the stub with a known user, password, PIN and two VINs, points the byd.cloud.url system
 * property at it, and then builds the service from the Korea config. The service answers through
 * callbacks, so every call passes a Result that blocks the test thread until a callback arrives.
 * This turns each asynchronous call into a step of a plain sequence of assertions. In both tests
 * the vehicle commands come after a successful login in the same test.
 */
package com.cyvovik.bydautolock.bydapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyvovik.bydautolock.model.VehicleStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.CloudStub;

/** The client against the vehicle cloud stand-in, over real HTTP on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BydVehicleServiceTest {
    /**
     * The first VIN is the one every command targets. The second VIN is only there to check that
     * fetchVins returns the whole list in order, because List equality depends on order.
     */
    private static final List<String> VINS = Arrays.asList("VIN00000000000001", "VIN00000000000002");
    private static final String VIN = VINS.get(0);

    private CloudStub stub;
    private BydVehicleService svc;

    @Before
    public void setUp() throws Exception {
        stub = new CloudStub("driver", "secret", "1234", VINS).start(0);
        // The property is set before the service is constructed. tearDown clears it so later tests
        // in the same JVM do not see this address.
        System.setProperty("byd.cloud.url", stub.baseUrl());
        svc = new BydVehicleService(BydConfig.korea());
    }

    @After
    public void tearDown() {
        System.clearProperty("byd.cloud.url");
        stub.stop();
    }

    @Test
    public void roundTripThroughTheCloud() throws Exception {
        Result<String> login = new Result<>();
        svc.login("driver", "secret", login);
        assertNotNull(login.get());
        // A non-null callback value is not enough on its own. The login must also leave both
        // tokens on the service.
        assertNotNull(svc.getSignToken());
        assertNotNull(svc.getEncryToken());

        Result<List<String>> vins = new Result<>();
        svc.fetchVins(vins);
        assertEquals(VINS, vins.get());

        Result<Boolean> lock = new Result<>();
        svc.lock(VIN, "1234", lock);
        assertTrue(lock.get());
        // The lock is confirmed by a fresh status read, not just by the command returning true.
        assertEquals(VehicleStatus.LockState.LOCKED, status().getLockState());

        Result<Boolean> unlock = new Result<>();
        svc.unlock(VIN, "1234", unlock);
        assertTrue(unlock.get());
        assertEquals(VehicleStatus.LockState.UNLOCKED, status().getLockState());

        Result<Boolean> climate = new Result<>();
        // The 23.5 passed here must come back as the interior temperature in the next status read,
        // within 0.01.
        svc.startClimate(VIN, 23.5, 15, 0, null, "1234", climate);
        assertTrue(climate.get());
        VehicleStatus s = status();
        assertTrue(s.hasClimateInfo());
        assertTrue(s.isClimateOn());
        assertEquals(23.5, s.getInteriorTemperature(), 0.01);
    }

    @Test
    public void wrongPasswordAndWrongPinFailWithTheirMessages() throws Exception {
        Result<String> badLogin = new Result<>();
        svc.login("driver", "wrong", badLogin);
        String msg = badLogin.error();
        // An error message has the form code, colon, space, server text. The wrong password gives
        // 1001 with the password wording.
        assertTrue(msg, msg.startsWith("1001: ") && msg.contains("비밀번호"));

        Result<String> login = new Result<>();
        svc.login("driver", "secret", login);
        login.get();
        Result<Boolean> lock = new Result<>();
        // A wrong PIN on unlock must fail with 5001. The stub itself must then still report LOCKED
        // with climate off, so a rejected command changes nothing.
        svc.unlock(VIN, "0000", lock);
        msg = lock.error();
        assertTrue(msg, msg.startsWith("5001: ") && msg.contains("제어 비밀번호"));
        assertEquals("LOCKED", stub.lockState(VIN));
        assertFalse(stub.climateOn(VIN));
    }

    /**
     * Reads status for the first VIN and fails the test on an error callback or a timeout.
     */
    private VehicleStatus status() throws Exception {
        Result<VehicleStatus> r = new Result<>();
        svc.fetchVehicleStatus(VIN, r);
        return r.get();
    }

    /** Collects one callback; get() expects success, error() expects a failure. */
    private static class Result<T> implements BydApiCallback<T> {
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * Both fields are written by whichever thread runs the callback and read after the latch.
         * Whichever callback did not fire leaves its field null.
         */
        private volatile T value;
        private volatile String msg;

        @Override
        public void onSuccess(T result) { value = result; done.countDown(); }

        @Override
        public void onError(String m, Exception ex) { msg = m; done.countDown(); }

        T get() throws InterruptedException {
            // Waits up to 10 seconds, so a missing callback fails with "no callback" instead of
            // hanging the run.
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            // Success is judged only by no error message being set. The returned value may still
            // be null.
            assertNull(msg);
            return value;
        }

        String error() throws InterruptedException {
            // This is the mirror of get(): the same 10-second wait, but the test fails if only
            // onSuccess arrived.
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            assertNotNull("expected an error", msg);
            return msg;
        }
    }
}
