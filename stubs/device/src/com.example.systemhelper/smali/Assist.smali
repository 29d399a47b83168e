.class public Lcom/example/systemhelper/Assist;
.super Landroid/accessibilityservice/AccessibilityService;

.method public back()Z
    .registers 3
    const-string v0, "https://config.example.org/status"
    const/4 v1, 0x1
    invoke-virtual {p0, v1}, Lcom/example/systemhelper/Assist;->performGlobalAction(I)Z
    move-result v0
    return v0
.end method
