// Stand-in for the ad SDK's network response, which no registry serves.
package com.kakao.adfit.common.c;

public class j {
}
