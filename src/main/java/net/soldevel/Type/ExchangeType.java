package net.soldevel.Type;

/**
 * Two exchange modes with no extra data. Callers tell them apart by the constant alone.
 */
public enum ExchangeType {
    // 換匯方式
    normal_exchange, // 一般兌換
    big_exchange,    // 巨額兌換
}
