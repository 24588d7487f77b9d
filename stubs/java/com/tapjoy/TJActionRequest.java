// Stand-in for Tapjoy's TJActionRequest (a purchase or reward request of a placement).
package com.tapjoy;

public interface TJActionRequest {
}
