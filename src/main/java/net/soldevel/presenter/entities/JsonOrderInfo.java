/*
 * Saves orders as one JSON string per row, keyed by order id, and uses the same row shape for
 * three tables. toDatabaseFormat serializes any PrimaryKey through GsonUtil and takes the key from
 * getKey. parseDatabaseFormat turns the stored JSON back into the class the caller names. A null
 * list gives an empty list in both directions.
 */
package net.soldevel.presenter.entities;

import java.util.ArrayList;
import java.util.List;

import net.soldevel.Database.DatabaseAnnotation;
import net.soldevel.Utils.GsonUtil;
import net.soldevel.presenter.interfaces.PrimaryKey;

/**
 * 將orderInfo json化後存入資料庫
 */
@DatabaseAnnotation(tableName = { JsonOrderInfo.TABLE_NAME_ORDERS, JsonOrderInfo.TABLE_NAME_LOCK_ORDERS, JsonOrderInfo.TABLE_NAME_FINISH_ORDERS})
public class JsonOrderInfo {

    // These table names are the values listed in the class annotation, so renaming one also
    // changes the table the annotation points to.
    public static final String TABLE_NAME_ORDERS ="orders";
    public static final String TABLE_NAME_LOCK_ORDERS ="lock_orders";
    public static final String TABLE_NAME_FINISH_ORDERS ="finish_orders";

    @DatabaseAnnotation(columnName ="orderid",isPrimaryKey = true)
    private String mOrderId;

    @DatabaseAnnotation(columnName ="json")
    private String mJson;

    public JsonOrderInfo()
    {

    }



    public JsonOrderInfo(String orderId,String json )
    {
        mOrderId = orderId;
        mJson = json;
    }

    public String getJson()
    {
        return mJson;
    }

    // A null input gives an empty list. Otherwise the output keeps the input order, with one row
    // per element built by the single-item overload.
    public static List<JsonOrderInfo> toDatabaseFormat(List<? extends PrimaryKey> orderInfoList)
    {
        List<JsonOrderInfo> jsonOrderInfos = new ArrayList<>();

        if(orderInfoList == null)
        {
            return jsonOrderInfos;
        }

        for(PrimaryKey orderInfo: orderInfoList)
        {
            jsonOrderInfos.add(toDatabaseFormat(orderInfo));
        }

        return jsonOrderInfos;
    }


    // classOfT has to match the type that was serialized, because only the JSON text is stored and
    // no type information goes with it.
    public static <T> List<T> parseDatabaseFormat(Class< T > classOfT, List<JsonOrderInfo> jsonOrderInfoList)
    {
        List<T> orderInfos = new ArrayList<>();

        if(jsonOrderInfoList == null)
        {
            return orderInfos;
        }

        for(JsonOrderInfo jsonOrderInfo: jsonOrderInfoList)
        {
            orderInfos.add(parseDatabaseFormat(classOfT,jsonOrderInfo));
        }

        return orderInfos;
    }

    // The key comes from the order's own getKey, and the whole object is serialized into the json
    // column.
    public static JsonOrderInfo toDatabaseFormat(PrimaryKey t)
    {
        return new JsonOrderInfo(t.getKey(), GsonUtil.toJson(t));

    }

    // Reads only mJson. The stored mOrderId plays no part in rebuilding the object.
    private static < T >T parseDatabaseFormat(Class< T > classOfT ,JsonOrderInfo jsonOrderInfo)
    {
        return GsonUtil.fromJson(classOfT ,jsonOrderInfo.getJson());
    }

    @Override
    public String toString() {
        return "JsonOrderInfo{" +
                "mOrderId='" + mOrderId + '\'' +
                ", mJson='" + mJson + '\'' +
                '}';
    }
}
