/*
 * Carries a single request id in the snake_case field req_id.
 */
package com.zx.datafingerprint.entities;

public class PlanData {
    public String req_id;
}
