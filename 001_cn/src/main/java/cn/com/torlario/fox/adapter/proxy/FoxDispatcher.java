package cn.com.torlario.fox.adapter.proxy;

public class FoxDispatcher
{
}
