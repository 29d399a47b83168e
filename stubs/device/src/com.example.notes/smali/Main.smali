.class public Lcom/example/notes/Main;
.super Ljava/lang/Object;

.method public static title()Ljava/lang/String;
    .registers 1
    const-string v0, "Notes"
    return-object v0
.end method
