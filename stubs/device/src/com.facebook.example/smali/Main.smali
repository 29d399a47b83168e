.class public Lcom/facebook/example/Main;
.super Ljava/lang/Object;

.method public static where(Landroid/location/LocationManager;)Landroid/location/Location;
    .registers 3
    const-string v0, "https://graph.facebook.com/v19.0/logging"
    const-string v0, "https://connect.facebook.net/sdk/analytics"
    const-string v0, "gps"
    invoke-virtual {p0, v0}, Landroid/location/LocationManager;->getLastKnownLocation(Ljava/lang/String;)Landroid/location/Location;
    move-result-object v1
    return-object v1
.end method
