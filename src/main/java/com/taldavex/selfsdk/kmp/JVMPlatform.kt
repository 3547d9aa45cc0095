/*
 * Finds a native library bundled as a classpath resource, in a folder chosen by operating system
 * and CPU architecture, copies it to a temporary file and loads it into the JVM. Loading runs
 * once, from the companion object's initializer, and Exception subclasses are printed rather than
 * rethrown, so a missing library does not stop class initialization.
 */
package com.taldavex.selfsdk.kmp

import java.nio.file.Files
import java.util.Locale

open class JVMPlatform {
    companion object {
        /**
         * platform specific library loader
         */
        init{
            // Runs when the companion object is first initialized, once per class loader.
            loadLibraries()
        }

        @JvmStatic
        internal fun loadLibraries(){
            try {
                var os = System.getProperty("os.name").lowercase(Locale.getDefault())
                val arch = System.getProperty("os.arch").lowercase(Locale.getDefault())
                println("jvm load library os:$os - arch:$arch")
                var libName = "libself"
                var libPath = "/"
                // Checks run in order and the first match wins, e.g. "Windows 10" becomes "windows
                // 10" and yields "/windows/" with "libself.dll"; with no match the path stays "/"
                // and the name keeps no extension.
                when {
                    os.contains("win") -> {
                        libPath += "windows/"
                        libName += ".dll"
                    }
                    os.contains("mac") -> {
                        libPath += "macos/"
                        libName += ".dylib"
                    }
                    os.contains("nix") || os.contains("nux") || os.contains("aix") -> {
                        libPath += "linux/"
                        libName += ".so"
                    }
                }
                libPath += when {
                    // The arm check comes before the plain "64" check so "aarch64" gives
                    // "aarch64/" rather than "x86_64/"; "amd64" gives "x86_64/", "i386" gives
                    // "x86/", and anything else adds no folder.
                    arch.contains("arm") || arch.contains("aarch64") -> {
                        if(arch.contains("64")) "aarch64/" else "arm/"
                    }
                    arch.contains("64") -> {
                        "x86_64/"
                    }
                    arch.contains("86") -> {
                        "x86/"
                    }
                    else -> { "" }
                }
                libPath += libName

                println("lib path: $libPath")
                // The leading slash makes the lookup start at the classpath root rather than this
                // class's package; the result is null when no such resource exists.
                val inputStream = JVMPlatform::class.java.getResourceAsStream(libPath)
                if(inputStream != null) {
                    println("jvm found self lib")
                    // the bundled library is copied to a temp file so it can be loaded by absolute path
                    val tempFile = Files.createTempFile("libself", ".dylib").toFile()
                    // Deletion happens only on a normal JVM exit.
                    tempFile.deleteOnExit()
                    tempFile.writeBytes(inputStream.readAllBytes())
                    inputStream.close()

                    println("jvm loading:${tempFile.absolutePath} size:${tempFile.length()}" )
                    // System.load needs an absolute path, which is why the resource is copied to a
                    // real file first.
                    System.load(tempFile.absolutePath)
                }else{
                    println("jvm not found self lib")
                }

            }catch (ex: Exception){
                // Only Exception subclasses reach here; an Error such as UnsatisfiedLinkError from
                // System.load is not caught.
                ex.printStackTrace()
            }
        }
    }
}
