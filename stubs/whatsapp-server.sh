#!/bin/sh
# Stand-in for the WhatsApp server binary that the launcher runs from
# resources/binary/titansys-whatsapp-win.exe. The real server is the maker's own program and
# cannot be had here; this script only takes the same flags, logs its start, and runs until it
# is asked to end. It makes no licence decision: the purchase code and the key are taken and
# never checked, shown or accepted.

debug=false autoread=false host= port= ngrok_token= ngrok_server=
proxy_host= proxy_port= proxy_protocol= proxy_username=

for arg in "$@"; do
    value=${arg#*=}
    case $arg in
        --debug=*) debug=$value ;;
        --autoread=*) autoread=$value ;;
        --host=*) host=$value ;;
        --port=*) port=$value ;;
        --ngroktoken=*) ngrok_token=$value ;;
        --ngrokserver=*) ngrok_server=$value ;;
        --proxy-host=*) proxy_host=$value ;;
        --proxy-port=*) proxy_port=$value ;;
        --proxy-protocol=*) proxy_protocol=$value ;;
        --proxy-username=*) proxy_username=$value ;;
        # Credentials are taken but never logged.
        --pcode=*|--key=*|--proxy-password=*) ;;
        *) echo "warning: unknown flag $arg" ;;
    esac
done

info() { printf '\033[32mINFO\033[0m %s\n' "$*"; }
trap 'info "SIGTERM received, shutting down"; exit 0' TERM

# A port that is not a number cannot be listened on.
case $port in
    ''|*[!0-9]*) printf '\033[31mERROR\033[0m invalid port: %s\n' "$port"; exit 1 ;;
esac

info "WhatsApp server stand-in starting"
info "debug: $debug"
info "autoread: $autoread"
info "ngrok token: $ngrok_token"
info "ngrok server: $ngrok_server"
info "proxy host: $proxy_host"
info "proxy port: $proxy_port"
info "proxy protocol: $proxy_protocol"
info "proxy username: $proxy_username"
echo
info "listening on $host:$port"

# The sleep's output goes to /dev/null, so a sleep left behind never holds the launcher's pipe
# open; wait returns as soon as SIGTERM arrives.
while :; do
    sleep 1 >/dev/null 2>&1 &
    wait $!
done
