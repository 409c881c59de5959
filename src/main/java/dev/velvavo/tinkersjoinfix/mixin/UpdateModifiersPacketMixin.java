package dev.velvavo.tinkersjoinfix.mixin;

import java.lang.reflect.InvocationTargetException;
import java.util.function.Supplier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Replaces Tinkers' {@code UpdateModifiersPacket.handle} so the modifier update is applied
 * directly on arrival by calling {@code handleThreadsafe} on the current thread.
 *
 * {@code handleThreadsafe} is looked up reflectively, using the runtime class of the supplied
 * object as its parameter type.
 */
@Pseudo
@Mixin(targets = "slimeknights.tconstruct.library.modifiers.UpdateModifiersPacket", remap = false)
public abstract class UpdateModifiersPacketMixin {

    public void handle(Supplier<?> contextSupplier) {
        Object context = contextSupplier.get();
        try {
            // A null from the supplier throws NullPointerException here, before any lookup.
            // getMethod finds only public methods whose parameter type equals the runtime class
            // exactly, so a subclass instance fails the lookup.
            getClass().getMethod("handleThreadsafe", context.getClass()).invoke(this, context);
            System.out.println("[everwyn-tinkers-joinfix] applied Tinkers modifiers on arrival ("
                + Thread.currentThread().getName() + ")");
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Runtime exceptions from handleThreadsafe propagate unchanged; checked exceptions and
            // Errors are wrapped.
            if (cause instanceof RuntimeException re) throw re;
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("everwyn-tinkers-joinfix: could not apply Tinkers modifiers", e);
        }
    }
}
