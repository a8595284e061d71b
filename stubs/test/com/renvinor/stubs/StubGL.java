// Stand-in for the OpenGL ES context that the test machines lack: a java.lang.reflect.Proxy over
// GL10/GL11 that draws nothing, hands out texture ids, answers the glGet calls the code makes and
// counts every call by method name.
package com.renvinor.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * A GL10 and GL11 for tests: {@code StubGL gl = StubGL.create();} then pass it to the code and read
 * {@link #count(String)} and {@link #liveTextures()}. Unhandled calls do nothing and answer 0,
 * false or null.
 */
public interface StubGL extends GL11 {

	/** Number of calls of the GL method of that name since creation or {@link #reset()}. */
	int count(String name);

	/** Clears the call counts. */
	void reset();

	/** Texture ids generated and not deleted, in generation order. */
	Set<Integer> liveTextures();

	/** Colour (ARGB) that glReadPixels writes as RGBA bytes into every pixel; 0 by default. */
	void setReadPixelColor(int argb);

	static StubGL create() {
		return (StubGL) Proxy.newProxyInstance(StubGL.class.getClassLoader(), new Class<?>[] { StubGL.class }, new Handler());
	}

	/** State and answers of one stub. */
	class Handler implements InvocationHandler {
		private final Map<String, Integer> counts = new HashMap<String, Integer>();
		private final Set<Integer> live = new LinkedHashSet<Integer>();
		private int nextId = 1;
		private int readPixelColor;

		@Override
		public synchronized Object invoke(Object proxy, Method method, Object[] args) {
			String name = method.getName();
			switch (name) {
			case "count":
				Integer n = counts.get(args[0]);
				return n == null ? 0 : n;
			case "reset":
				counts.clear();
				return null;
			case "liveTextures":
				return new LinkedHashSet<Integer>(live);
			case "setReadPixelColor":
				readPixelColor = (Integer) args[0];
				return null;
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "StubGL";
			}
			counts.merge(name, 1, Integer::sum);
			switch (name) {
			case "glGenTextures":
			case "glGenBuffers":
				for (int i = 0; i < (Integer) args[0]; i++) {
					int id = nextId++;
					put(args, i, id);
					if (name.equals("glGenTextures")) {
						live.add(id);
					}
				}
				break;
			case "glDeleteTextures":
				for (int i = 0; i < (Integer) args[0]; i++) {
					live.remove(args[1] instanceof int[] ? ((int[]) args[1])[(Integer) args[2] + i] : ((IntBuffer) args[1]).get(((IntBuffer) args[1]).position() + i));
				}
				break;
			case "glGetIntegerv":
				int pname = (Integer) args[0];
				// Only these two limits get values; every other name reads 0, where a real context
				// reports its own limits.
				put(args, 0, pname == GL10.GL_MAX_ELEMENTS_VERTICES ? 65535 : pname == GL10.GL_MAX_TEXTURE_SIZE ? 4096 : 0);
				break;
			case "glReadPixels":
				// Format and type are ignored: four RGBA bytes per pixel, and only into a
				// ByteBuffer, unlike real GL.
				if (args[6] instanceof ByteBuffer) {
					ByteBuffer buf = (ByteBuffer) args[6];
					int pixels = (Integer) args[2] * (Integer) args[3];
					for (int i = 0; i < pixels * 4 && buf.position() + i < buf.limit(); i++) {
						// RGBA order: shifts 16, 8, 0, 24 of the ARGB int
						buf.put(buf.position() + i, (byte) (readPixelColor >> (i % 4 == 3 ? 24 : 16 - 8 * (i % 4))));
					}
				}
				break;
			}
			Class<?> type = method.getReturnType();
			return type == boolean.class ? (Object) false : type == int.class ? (Object) 0 : null;
		}

		/** Writes value i of an (int n, int[] array, int offset) or (int n, IntBuffer) call. */
		private static void put(Object[] args, int i, int value) {
			if (args[1] instanceof int[]) {
				((int[]) args[1])[(Integer) args[2] + i] = value;
			} else {
				IntBuffer buf = (IntBuffer) args[1];
				buf.put(buf.position() + i, value);
			}
		}
	}
}
