.class public Lcom/umeng/analytics/Agent;
.super Ljava/lang/Object;

.method public static onEvent(Ljava/lang/String;)V
    .registers 1
    return-void
.end method
