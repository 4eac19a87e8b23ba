/*
 * Checks how LifecycleInfoCache names adapter classes and how it chooses between reflective
 * observers (type 1) and generated adapters (type 2). The adapter constructors it finds are cached
 * in callbackHandlers. The package-level classes at the end serve as the adapters it looks up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.List;

import org.junit.Test;

/** Adapter names and the reflective/generated choice of LifecycleInfoCache. */
public class LifecycleInfoCacheTest {
    static class Gen implements ObserverMarker {}
    interface GenIface extends ObserverMarker {}
    static class Child extends Gen implements GenIface {}
    static class Annotated implements ObserverMarker {
        @OnEvent(LifecycleEvent.ON_STOP)
        void stopped() {}
    }
    static class AnnotatedChild extends Annotated {}
    static class NoCtor implements ObserverMarker {}
    static class Unmarked {}

    @Test
    public void adapterNameReplacesEveryDot() {
        assertEquals("Plain_LifecycleAdapter", LifecycleInfoCache.getAdapterName("Plain"));
        assertEquals("a_b_C_LifecycleAdapter", LifecycleInfoCache.getAdapterName("a.b.C"));
        // Every dot becomes an underscore, including a leading or doubled one.
        assertEquals("_a__b_LifecycleAdapter", LifecycleInfoCache.getAdapterName(".a..b"));
    }

    @Test
    public void infoTypeFollowsAdaptersAnnotationsAndSupertypes() {
        // A class with no adapter and no annotated methods is reflective, whether or not it is
        // marked.
        assertEquals(1, LifecycleInfoCache.getInfoType(new ObserverMarker() {}.getClass()));
        assertEquals(1, LifecycleInfoCache.getInfoType(Unmarked.class));

        assertEquals(2, LifecycleInfoCache.getInfoType(Gen.class));
        List genHandlers = (List) LifecycleInfoCache.callbackHandlers.get(Gen.class);
        assertEquals(1, genHandlers.size());
        // Gen's single handler is its adapter's constructor, which takes a Gen.
        assertEquals(Gen.class, ((java.lang.reflect.Constructor) genHandlers.get(0)).getParameterTypes()[0]);

        // Handlers of the superclass and the interface are merged without touching the superclass's list.
        assertEquals(2, LifecycleInfoCache.getInfoType(Child.class));
        assertEquals(2, ((List) LifecycleInfoCache.callbackHandlers.get(Child.class)).size());
        assertSame(genHandlers, LifecycleInfoCache.callbackHandlers.get(Gen.class));
        assertEquals(1, genHandlers.size());

        // An @OnEvent method makes a class reflective and is recorded in ObserverMethodCache; a
        // subclass inherits that.
        assertEquals(1, LifecycleInfoCache.getInfoType(Annotated.class));
        assertEquals(Boolean.TRUE, ObserverMethodCache.INSTANCE.hasLifecycleMethods.get(Annotated.class));
        assertEquals(1, LifecycleInfoCache.getInfoType(AnnotatedChild.class));

        try {
            LifecycleInfoCache.getInfoType(NoCtor.class);
            fail("an adapter without the observer constructor is an error");
        } catch (RuntimeException expected) {
            // The adapter for NoCtor lacks the observer constructor, so the lookup's
            // NoSuchMethodException arrives wrapped as the cause.
            assertEquals(NoSuchMethodException.class, expected.getCause().getClass());
        }
    }
}

class LifecycleInfoCacheTest_Gen_LifecycleAdapter {
    LifecycleInfoCacheTest_Gen_LifecycleAdapter(LifecycleInfoCacheTest.Gen observer) {}
}

class LifecycleInfoCacheTest_GenIface_LifecycleAdapter {
    LifecycleInfoCacheTest_GenIface_LifecycleAdapter(LifecycleInfoCacheTest.GenIface observer) {}
}

class LifecycleInfoCacheTest_NoCtor_LifecycleAdapter {}
