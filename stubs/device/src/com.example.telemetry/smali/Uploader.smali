.class public Lcom/example/telemetry/Uploader;
.super Ljava/lang/Object;

.method public static report(Landroid/telephony/TelephonyManager;)Ljava/lang/String;
    .registers 3
    const-string v0, "https://log.tracker.example.com/v1/report"
    const-string v0, "https://metrics.example.net/collect"
    invoke-virtual {p0}, Landroid/telephony/TelephonyManager;->getDeviceId()Ljava/lang/String;
    move-result-object v1
    return-object v1
.end method
