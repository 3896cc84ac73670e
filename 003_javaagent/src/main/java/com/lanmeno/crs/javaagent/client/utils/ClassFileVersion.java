/*
 * Reads the big-endian major version from a class file header after checking its length and magic
 * number; normalizeClassVersion maps the packed 45.3 value to 45.
 */
package com.lanmeno.crs.javaagent.client.utils;

public class ClassFileVersion
{
	public static int getClassFileVersion(byte[] classBytes){
    	if(classBytes.length < 8){
    		throw new RuntimeException("bad classfile: size(" + classBytes.length + ") < 8");
    	}
    	
    	// <4 magic
    	long magic = 0xFFFFFFFF & (((classBytes[0] & 0xFF)) << 24 | 
    						((classBytes[1] & 0xFF)) << 16 | 
							((classBytes[2] & 0xFF)) << 8 |  
							((classBytes[3] & 0xFF)));
    	if(magic != 0xCAFEBABE){
    		throw new RuntimeException("bad classfile: magic " + String.format("0x%X", magic) + " != 0xCAFEBABE");
    	}

    	// <2 minor
    	int minor = ((classBytes[4] & 0xFF)) << 8 |
    			((classBytes[5] & 0xFF)); 
    	// <2 major
    	int major = ((classBytes[6] & 0xFF)) << 8 |
    			((classBytes[7] & 0xFF)); 
    	
    	// Only the major number is returned; bytes 0x00 0x34, for example, give 52.
    	return major;
	}

    public static int normalizeClassVersion(int major) {
        // 45.3 packed as (minor << 16) | major
        if(major == 196653){
            major = 45;
        }
        return major;
    }
}
